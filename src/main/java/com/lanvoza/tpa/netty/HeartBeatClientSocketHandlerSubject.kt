/*
 * Unpacks each incoming ISO 8583 buffer with a GenericPackager built from /iso_target.xml. An 0800
 * request is answered on the same channel with an 0810 carrying fields 7, 11 and 70, response code
 * 00 and a length header. Any other message is retained and fired down the pipeline as a user
 * event, where GenericSocketInboundHandler handles and releases it. ISOException during unpacking
 * or packing is only logged, and the message is then dropped.
 */
package com.lanvoza.tpa.netty

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import org.jpos.iso.ISOBasePackager
import org.jpos.iso.ISOException
import org.jpos.iso.ISOMsg
import org.jpos.iso.ISOUtil
import org.jpos.iso.packager.GenericPackager
import org.slf4j.LoggerFactory

/**
 * Extending {@link SimpleChannelInboundHandler} to respond to heartbeat messages and pass other ISO8583 messages on as user events
 */
class HeartBeatClientSocketHandlerSubject : SimpleChannelInboundHandler<Any>(), HeartBeatClientSocketHandler {

    companion object {
        private val HEARTBEAT_REQUEST = "0800"

        private val HEARTBEAT_RESPONSE = "0810"

        private val RESPONSE_CODE = "00"
    }

    private val logger = LoggerFactory.getLogger(this::class.java)

    private fun getByteArray(byteBuf: ByteBuf): ByteArray {
        val bytes = ByteArray(byteBuf.readableBytes())
        val readerIndex = byteBuf.readerIndex()
        byteBuf.getBytes(readerIndex, bytes)
        return bytes
    }

    /**
     * Builds the length header for a response. Below 255, a zero byte is prepended to
     * ISOUtil.int2byte's bytes, so a 60-byte body gives 00 3C.
     */
    private fun getleftPaddedLength(length: Int): ByteArray {
        val bytes: ByteArray
        if (length < 255) {
            bytes = ISOUtil.concat(ByteArray(1), ISOUtil.int2byte(length))
        } else {
            bytes = ISOUtil.int2byte(length)
        }
        return bytes
    }

    /**
     * Copies fields 7, 11 and 70 from the request; a field missing there stays unset in the response.
     */
    private fun buildISOMsgResponse(request:ISOMsg, packager:ISOBasePackager):ISOMsg{
        val response = ISOMsg()
        response.packager = packager
        response.mti = HEARTBEAT_RESPONSE
        response.set(7, request.getValue(7) as String?)// Transmission Date & Time (MMDDhhmmss)
        response.set(11, request.getValue(11) as String?)// System Trace Audit Number
        response.set(39, RESPONSE_CODE) // Response Code
        response.set(70, request.getValue(70) as String?) // Network Management Information Code
        return response
    }

    public override fun channelRead0(ctx: ChannelHandlerContext, msg: Any) {
        val byteBuf = msg as ByteBuf
        // The copy leaves the reader index unchanged, so the buffer forwarded below still has all
        // its bytes readable.
        val bytes = getByteArray(byteBuf)
        logger.info("Received message. Channel , message : {}, {}", ctx.channel().toString(), ISOUtil.byte2hex(bytes))
        // The packager is rebuilt from the classpath definition for every message.
        val packager = GenericPackager(javaClass.getResourceAsStream("/iso_target.xml"))
        try {
            val request = ISOMsg()
            request.packager = packager
            request.unpack(bytes)
            // Compares the constant against the unpacked MTI, so a null or any non-0800 MTI falls
            // to the else branch.
            when (HEARTBEAT_REQUEST) {
                request.mti -> {
                    logger.info("Received Heartbeat. Channel , message : {}, {}", ctx.channel().toString(), ISOUtil.byte2hex(bytes))
                    val response = buildISOMsgResponse(request,packager)
                    // The first pack() runs before any header is set, so the header holds the body
                    // length only. The second pack() then includes the header: a 60-byte body is
                    // sent as 62 bytes.
                    response.header = getleftPaddedLength(response.pack().size)
                    val byteResponse = response.pack()
                    val resp = Unpooled.buffer()
                    resp.writeBytes(byteResponse)
                    ctx.channel().writeAndFlush(resp)
                    logger.info("Responding. Channel , message : {}, {}", ctx.channel().toString(), ISOUtil.byte2hex(byteResponse))
                }
                else -> {
                    logger.info("Received actual response message")
                    // retain() is needed because SimpleChannelInboundHandler releases the buffer
                    // when this method returns. The extra count is balanced by the release in
                    // GenericSocketInboundHandler.userEventTriggered.
                    ctx.fireUserEventTriggered(byteBuf.retain())
                }
            }
        } catch (isoEx: ISOException) {
            logger.error(isoEx.toString())
        }
    }
}
