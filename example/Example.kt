// The README's example: a program that uses the library against the stand-in host from stubs/, started
// first (see the README). Argument: the host's port (default 8583).
package example

import com.lanvoza.tpa.netty.ClientSocketHandlerObserver
import com.lanvoza.tpa.netty.ClientSocketHandlerSubject
import com.lanvoza.tpa.netty.GenericSocketClient
import com.lanvoza.tpa.netty.HeartBeatType
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import org.jpos.iso.ISOMsg
import org.jpos.iso.packager.GenericPackager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun main(args: Array<String>) {
    val client = GenericSocketClient()
    client.remoteIp = "127.0.0.1"
    // The port comes from the first argument and falls back to 8583. A non-numeric argument makes
    // toInt throw NumberFormatException.
    client.remotePort = args.firstOrNull()?.toInt() ?: 8583
    client.heartBeatType = HeartBeatType.VANTIV
    client.isheartBeatRequired = true
    client.initializeChannelPool()
    // Throws NullPointerException if the pool hands out no channel.
    val channel = client.getAvailableChannel()!!

    // Frames keep their two-byte length header, which the packager expects.
    channel.pipeline().addLast(LengthFieldBasedFrameDecoder(65535, 0, 2))
    // The heartbeat handler goes after the frame decoder, so it only ever sees whole frames.
    if (client.isheartBeatRequired) {
        channel.pipeline().addLast(client.heartBeatType!!.getImpl() as ChannelHandler)
    }
    channel.pipeline().addLast(ClientSocketHandlerSubject())

    val packager = GenericPackager(ISOMsg::class.java.getResourceAsStream("/iso_target.xml"))
    repeat(2) {
        // Zero-pads the counter to six digits (7 becomes "000007"). The same string is used as the
        // handler's pipeline name and as field 11, so the answer, which echoes field 11, reaches
        // the observer added below.
        val traceNumber = "%06d".format(client.getMatchingNumber())
        // The observer counts this down on the channel's event loop thread while the main thread
        // waits on it below.
        val answered = CountDownLatch(1)
        channel.pipeline().addLast(traceNumber, ClientSocketHandlerSubject(object : ClientSocketHandlerObserver() {
            override fun messageReceived(response: ByteArray) {
                val msg = ISOMsg()
                msg.packager = packager
                msg.unpack(response)
                println("Handler $traceNumber got ${msg.mti} ${msg.fields}")
                answered.countDown()
            }
        }))

        val request = ISOMsg()
        request.packager = packager
        request.mti = "0200"
        request.set(7, SimpleDateFormat("MMddHHmmss").format(Date()))
        request.set(11, traceNumber)
        val body = request.pack()
        // writeShort puts the body length in front as two big-endian bytes (a 300-byte body gets
        // 01 2C), which matches the decoder's two-byte length field.
        channel.writeAndFlush(Unpooled.buffer().writeShort(body.size).writeBytes(body))
        // After 10 seconds without an answer, the loop reports it and moves on; the handler is
        // still removed.
        if (!answered.await(10, TimeUnit.SECONDS)) {
            println("No answer for $traceNumber")
        }
        // Dropping the named handler keeps the pipeline from growing with each request and stops a
        // late answer from reaching a finished round.
        channel.pipeline().remove(traceNumber)
    }

    // The channel goes back to the pool before the pool closes, and the event loop group is shut
    // down last. sync blocks until its threads end.
    client.releaseChannelToPool(channel)
    client.closeNettyChannelPool()
    client.eventLoopGroup.shutdownGracefully().sync()
}
