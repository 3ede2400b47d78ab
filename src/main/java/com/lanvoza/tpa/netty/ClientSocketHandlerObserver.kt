/*
 * Base class for listeners that receive raw response bytes through messageReceived.
 */
package com.lanvoza.tpa.netty

abstract class ClientSocketHandlerObserver {
    protected var genericSocketInboundHandler: GenericSocketInboundHandler? = null

    abstract fun messageReceived(response: ByteArray)
}
