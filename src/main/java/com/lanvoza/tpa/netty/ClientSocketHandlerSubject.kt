package com.lanvoza.tpa.netty

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import org.jpos.iso.ISOMsg
import org.jpos.iso.ISOUtil
import org.jpos.iso.packager.GenericPackager

class ClientSocketHandlerSubject : GenericSocketInboundHandler {

    @Throws(Exception::class)
    override fun handleResponseMessage(ctx: ChannelHandlerContext, byteBuf: ByteBuf) {
        val bytes = getByteArray(byteBuf)
        println("From subject")
        println(ISOUtil.byte2hex(bytes))

        GenericSocketClient.logger.info("Received auth message. Channel , message : {}, {}", ctx.channel().toString(),
                ISOUtil.byte2hex(bytes))

        // The packager is rebuilt from the classpath definition on every response.
        val inputStream = javaClass.getResourceAsStream("/iso_target.xml")
        val packager = GenericPackager(inputStream)

        val request = ISOMsg()
        request.packager = packager
        // Unpacking runs before any routing, so a malformed message throws here and reaches
        // neither a listener nor the next handler.
        request.unpack(bytes)

        // field 11 names the handler registered in the pipeline for this request
        val matchNumber = request.getString(11)


        val channelPipelineHandlerMap = ctx.pipeline().toMap()

        // A matching name must belong to a ClientSocketHandlerSubject, or the cast throws
        // ClassCastException.
        if (channelPipelineHandlerMap.containsKey(matchNumber)) {
            val subject = channelPipelineHandlerMap[matchNumber] as ClientSocketHandlerSubject

            GenericSocketClient.logger.info("Inside handleResponseMessage(), routing response to handler among complete handler list in this pipeline for order...{}")

            subject.jbossNettyMessageListener!!.messageReceived(getByteArray(byteBuf))
        } else {
            // Responses with no handler named by field 11 go on down the pipeline as a user event
            // carrying the buffer, retained for the handler that takes it last.
            ctx.fireUserEventTriggered(byteBuf.retain())
        }
    }

    constructor(nettyMessageListener: ClientSocketHandlerObserver) : super(nettyMessageListener)
    constructor():super()

    companion object {

        private val AUTH_RESPONSE = "0210"
        private val AUTH_REQUEST = "0200"
    }
}
