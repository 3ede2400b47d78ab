/*
 * Passes inbound ISO buffers to a subclass's handleResponseMessage, whether they arrive as direct
 * channel reads or as ByteBuf user events from an upstream handler. Buffers are cleared after
 * handling. This class releases user-event buffers itself, while SimpleChannelInboundHandler
 * auto-releases direct reads.
 */
package com.lanvoza.tpa.netty

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.ssl.SslHandshakeCompletionEvent
import org.slf4j.LoggerFactory

/**
 * Generic inbound handler for socket channels
 *
 */
abstract class GenericSocketInboundHandler : SimpleChannelInboundHandler<Any>{
    private val logger = LoggerFactory.getLogger(GenericSocketInboundHandler::class.java)

    /**
     * Set only by the one-argument constructor and left null by the no-argument one, so subclasses
     * must handle null.
     */
    protected var jbossNettyMessageListener: ClientSocketHandlerObserver? = null

    protected abstract fun handleResponseMessage(ctx: ChannelHandlerContext, byteBuf: ByteBuf)
    constructor() : super()
    constructor(nettyMessageListener: ClientSocketHandlerObserver) : super() {
        jbossNettyMessageListener= nettyMessageListener
    }

    public override fun channelRead0(ctx: ChannelHandlerContext, msg: Any) {
        // A non-ByteBuf message fails this cast. The buffer is auto-released once this method
        // returns, so subclasses must not keep it.
        val byteBuf = msg as ByteBuf
        logger.debug("Inside messageReceived(), time recieved : {}", System.currentTimeMillis())
        handleResponseMessage(ctx, byteBuf)
        byteBuf.clear()
    }

    open override fun userEventTriggered(ctx: ChannelHandlerContext, msg: Any) {
        logger.debug("Inside userEventTriggered(), message recieved : {}", msg)
        // SSL handshake completion is ignored; every other event must be a ByteBuf, as forwarded
        // (retained) by HeartBeatClientSocketHandlerSubject, and is released once handled.
        when (msg) {
            is SslHandshakeCompletionEvent -> {
               // do nothing
            }
            else-> {
                logger.debug("Message is instance of SslHandshake")
                val byteBuf = msg as ByteBuf
                handleResponseMessage(ctx, byteBuf)
                byteBuf.clear()
                byteBuf.release()
            }
        }
    }

    /**
     * Uses an absolute getBytes, so the reader index stays put. For example, with reader index 4
     * and writer index 20 the array holds 16 bytes.
     */
    protected fun getByteArray(byteBuf: ByteBuf): ByteArray {
        val bytes = ByteArray(byteBuf.readableBytes())
        val readerIndex = byteBuf.readerIndex()
        byteBuf.getBytes(readerIndex, bytes)
        return bytes
    }
}
