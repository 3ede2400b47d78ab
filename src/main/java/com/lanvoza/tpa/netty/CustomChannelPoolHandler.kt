/*
 * Pool callbacks for FixedChannelPool that only write debug log lines when a channel is created,
 * acquired or released; nothing is added to the channel pipeline here.
 */
package com.lanvoza.tpa.netty

import io.netty.channel.Channel
import io.netty.channel.pool.AbstractChannelPoolHandler
import org.slf4j.LoggerFactory

class CustomChannelPoolHandler : AbstractChannelPoolHandler() {
    /**
     * Writes at debug level to the logger named applicationLogger, so these lines appear only when
     * that level is enabled.
     */
    private val debugLogger = LoggerFactory.getLogger("applicationLogger")

    @Throws(Exception::class)
    override fun channelCreated(ch: Channel) {
        debugLogger.debug("Inside CustomChannelPoolHandler.channelCreated()")
    }

    @Throws(Exception::class)
    override fun channelReleased(ch: Channel?) {
        debugLogger.debug("Inside CustomChannelPoolHandler.channelReleased()")
    }

    @Throws(Exception::class)
    override fun channelAcquired(ch: Channel?) {
        debugLogger.debug("Inside CustomChannelPoolHandler.channelAcquired()")
    }
}
