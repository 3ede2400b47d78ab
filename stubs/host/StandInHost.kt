// Stand-in for the processor's host (its switch can't be had here), for the README's example: listens on
// 127.0.0.1 at the port given (default 8583) and, for every 0200 it reads, first sends an 0800 echo test
// and then answers with an 0210. Frames are the two-byte binary length header and the message.
package host

import org.jpos.iso.ISOMsg
import org.jpos.iso.packager.GenericPackager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

private val packager = GenericPackager(ISOMsg::class.java.getResourceAsStream("/iso_target.xml"))
private val traceNumber = AtomicInteger()

fun main(args: Array<String>) {
    val server = ServerSocket(args.firstOrNull()?.toInt() ?: 8583, 50, InetAddress.getLoopbackAddress())
    println("Stand-in host listening on 127.0.0.1:${server.localPort}")
    while (true) {
        val socket = server.accept()
        thread { serve(socket) }
    }
}

private fun serve(socket: Socket) = socket.use {
    val input = DataInputStream(socket.getInputStream())
    val output = DataOutputStream(socket.getOutputStream())
    while (true) {
        val length = try { input.readUnsignedShort() } catch (e: EOFException) { return }
        val frame = ByteArray(2 + length)
        input.readFully(frame, 2, length)
        val msg = ISOMsg()
        msg.packager = packager
        msg.unpack(frame)
        println("Host read ${msg.mti} ${msg.fields}")
        if (msg.mti == "0200") {
            send(output, "0800", 7 to SimpleDateFormat("MMddHHmmss").format(Date()),
                    11 to "%06d".format(traceNumber.incrementAndGet() % 1000000), 70 to "301")
            send(output, "0210", 7 to msg.getString(7)!!, 11 to msg.getString(11)!!, 39 to "00")
        }
    }
}

private fun send(output: DataOutputStream, mti: String, vararg fields: Pair<Int, String>) {
    val msg = ISOMsg()
    msg.packager = packager
    msg.mti = mti
    fields.forEach { (fieldNumber, value) -> msg.set(fieldNumber, value) }
    val body = msg.pack()
    output.writeShort(body.size)
    output.write(body)
    output.flush()
    println("Host sent $mti ${msg.fields}")
}
