/*
 * Runs the VANTIV heartbeat handler and ClientSocketHandlerSubject on an EmbeddedChannel, feeding
 * framed ISO 8583 messages inbound and checking three outcomes: what gets written out, what
 * reaches a named observer, and what is left over as a user event. Frames are built and read with
 * the packager loaded from /iso_target.xml, with the two-byte length header added by frame.
 * writeRecorder is placed first in the pipeline; outbound writes travel toward the head, so it
 * sees every write made by the handlers after it. eventRecorder is placed last, so it sees only
 * the user events that no handler consumed.
 */
package com.lanvoza.tpa.netty

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelOutboundHandlerAdapter
import io.netty.channel.ChannelPromise
import io.netty.channel.embedded.EmbeddedChannel
import org.jpos.iso.ISOMsg
import org.jpos.iso.packager.GenericPackager
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SocketHandlerTest {
    private val packager = GenericPackager(javaClass.getResourceAsStream("/iso_target.xml"))

    /** Bytes of each frame written, copied at write time. */
    private val written = ArrayList<ByteArray>()
    private val writeRecorder = object : ChannelOutboundHandlerAdapter() {
        override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
            // The cast assumes every outbound message is a ByteBuf; any other type would throw
            // ClassCastException. getBytes copies the readable bytes without moving the reader
            // index.
            written.add(ByteBufUtil.getBytes(msg as ByteBuf))
            super.write(ctx, msg, promise)
        }
    }

    /** Bytes of each user event that reaches the end of the pipeline, where it is released. */
    private val events = ArrayList<ByteArray>()
    private val eventRecorder = object : ChannelInboundHandlerAdapter() {
        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            events.add(ByteBufUtil.getBytes(evt as ByteBuf))
            super.userEventTriggered(ctx, evt)
        }
    }

    /** A message as the host frames it: the two-byte binary length header, then the packed message. */
    private fun frame(mti: String, vararg fields: Pair<Int, String>): ByteArray {
        val msg = ISOMsg()
        msg.packager = packager
        msg.mti = mti
        fields.forEach { (fieldNumber, value) -> msg.set(fieldNumber, value) }
        val body = msg.pack()
        // Puts the high byte first, then the low byte: a 300-byte body gives 01 2C, followed by
        // the body.
        return byteArrayOf((body.size shr 8).toByte(), body.size.toByte()) + body
    }

    /**
     * Unpacks the whole array, length header included, in the same form that observers receive.
     */
    private fun unpack(bytes: ByteArray) = ISOMsg().also { it.packager = packager; it.unpack(bytes) }

    @Test
    fun `answers an 0800 echo test with one 0810`() {
        val channel = EmbeddedChannel(writeRecorder, HeartBeatType.VANTIV.getImpl() as ChannelHandler)
        channel.writeInbound(Unpooled.wrappedBuffer(frame("0800", 7 to "1217101010", 11 to "000007", 70 to "301")))

        // single fails on zero writes and on more than one, so exactly one reply per echo test is
        // required.
        val answer = written.single()
        // Each header byte is masked to unsigned before `(hi and 0xff) shl 8` is added to the low
        // byte (00 2A reads as 42). The header must equal the body length.
        assertEquals(answer.size - 2, (answer[0].toInt() and 0xff shl 8) + (answer[1].toInt() and 0xff))
        val response = unpack(answer)
        assertEquals("0810", response.mti)
        // The reply is expected to copy fields 7, 11 and 70 from the request and add field 39 as
        // "00".
        assertEquals(mapOf(7 to "1217101010", 11 to "000007", 39 to "00", 70 to "301"), response.fields)
    }

    @Test
    fun `routes a response to the handler named by its field 11`() {
        val received = ArrayList<ByteArray>()
        // Pipeline order is heartbeat handler, unnamed subject, the subject named "000042", then
        // eventRecorder at the tail.
        val channel = EmbeddedChannel(HeartBeatType.VANTIV.getImpl() as ChannelHandler, ClientSocketHandlerSubject())
        channel.pipeline().addLast("000042", ClientSocketHandlerSubject(object : ClientSocketHandlerObserver() {
            override fun messageReceived(response: ByteArray) {
                received.add(response)
            }
        }))
        channel.pipeline().addLast(eventRecorder)

        val named = frame("0210", 7 to "1217101010", 11 to "000042", 39 to "00")
        val namedBuffer = Unpooled.wrappedBuffer(named)
        channel.writeInbound(namedBuffer)
        // The observer is expected to get the exact frame bytes, header included.
        assertArrayEquals(named, received.single())
        // A frame that a named handler consumed must not go on as a user event.
        assertTrue(events.isEmpty())

        val unnamed = frame("0210", 7 to "1217101010", 11 to "000043", 39 to "00")
        val unnamedBuffer = Unpooled.wrappedBuffer(unnamed)
        // No handler is named "000043", so this frame is expected to pass the observer by and
        // reach eventRecorder as a user event.
        channel.writeInbound(unnamedBuffer)
        assertEquals(1, received.size)
        assertArrayEquals(unnamed, events.single())
        // Every handler that took a buffer gave it back.
        assertEquals(listOf(0, 0), listOf(namedBuffer.refCnt(), unnamedBuffer.refCnt()))
    }

    @Test
    fun `logs a frame that cannot be unpacked and passes nothing on`() {
        // eventRecorder sits at the tail, so anything the heartbeat handler passed on would be
        // recorded there.
        val channel = EmbeddedChannel(writeRecorder, HeartBeatType.VANTIV.getImpl() as ChannelHandler, eventRecorder)
        val echoTest = frame("0800", 7 to "1217101010", 11 to "000007", 70 to "301")
        // Cut inside field 70; an exception that the handler did not catch would be thrown here.
        channel.writeInbound(Unpooled.wrappedBuffer(echoTest.copyOf(echoTest.size - 2)))

        // The truncated frame is expected to be dropped: no reply is written and no event is
        // passed on.
        assertTrue(written.isEmpty())
        assertTrue(events.isEmpty())
    }
}
