/*
 * Keeps a fixed pool of client TCP connections to one remote host and hands out an active,
 * writable channel for each request. remoteIp, remotePort and the pool sizes must be set before
 * initializeChannelPool runs; it builds the Bootstrap and FixedChannelPool, then acquires
 * initialPoolSize channels into alreadyUsedChannels. getAvailableChannel walks that list, drops
 * inactive channels and gets replacements from acquireNewChannel, which retries inactive
 * connections only a bounded number of times. getMatchingNumber hands out a wrapping sequence
 * number. The channel list, its shared iterator and the inactive count are guarded by synchronized
 * blocks.
 */
package com.lanvoza.tpa.netty

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.PooledByteBufAllocator
import io.netty.channel.Channel
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.pool.ChannelHealthChecker
import io.netty.channel.pool.ChannelPoolHandler
import io.netty.channel.pool.FixedChannelPool
import io.netty.channel.socket.nio.NioSocketChannel
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class GenericSocketClient {

    var cb: Bootstrap? = null
    /**
     * Counts inactive channels acquired in a row, across acquireNewChannel calls; the retry loop
     * runs while it is 5 or less.
     */
    var inactiveChannelCreatedCount = 0

    var fixedChannelPool: FixedChannelPool? = null

    var initialPoolSize = 1
    var maxPoolSize = 1
    var remoteIp: String? = null
    var remotePort: Int? = null
    var byteBufAllocator: ByteBufAllocator = PooledByteBufAllocator()
    var alreadyUsedChannels: MutableList<Channel>? = null
    var usedChannelIterator: MutableIterator<Channel>? = null
    var channelPoolHandler: ChannelPoolHandler? = null
    var atomicInteger = AtomicInteger(0)
    /**
     * Wrap limit for getMatchingNumber, which is 32767.
     */
    var recyclePoint: Int = Short.MAX_VALUE.toInt()
    var isheartBeatRequired: Boolean = false
    var sslProtocols: Array<String>?=null
    var certificatePath: String? = null

    var eventLoopGroup: EventLoopGroup = NioEventLoopGroup(2)

    var heartBeatType: HeartBeatType? = null

    @Throws(IOException::class)
    fun initializeChannelPool() {

       // A larger initial size is cut down, so warm-up never asks for more channels than the
       // pool's connection limit.
       if (initialPoolSize> maxPoolSize) {
            initialPoolSize = maxPoolSize
        }

        // The list must exist before warm-up, because acquireNewChannel adds a channel to it only
        // when it is non-null.
        alreadyUsedChannels = ArrayList()

        cb = Bootstrap()
        cb!!.remoteAddress(remoteIp, remotePort!!)
        cb!!.group(eventLoopGroup)
        cb!!.channel(NioSocketChannel::class.java)
        cb!!.option(ChannelOption.SO_KEEPALIVE, true)
        cb!!.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000)
        cb!!.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 40 * 1024)
        cb!!.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 48 * 1024)
        cb!!.option(ChannelOption.MAX_MESSAGES_PER_READ, Integer.MAX_VALUE)

        channelPoolHandler = CustomChannelPoolHandler()
        // Allows at most maxPoolSize connections and maxPoolSize waiting acquires, and checks that
        // a channel is active when it is acquired. An acquire still waiting after 5000 ms gets a
        // new connection instead of failing. The final true runs the health check on release as
        // well.
        fixedChannelPool = FixedChannelPool(cb, channelPoolHandler, ChannelHealthChecker.ACTIVE, FixedChannelPool.AcquireTimeoutAction.NEW, 5000, maxPoolSize, maxPoolSize, true)

        // Warm-up ignores null results, so the list can end up shorter than initialPoolSize.
        for (i in 0 until initialPoolSize) {
            logger.info("Acquiring new channel count: {}", i)
            acquireNewChannel()
        }

        usedChannelIterator = alreadyUsedChannels?.iterator()

    }

    // Gives up and returns null once more than five inactive channels were acquired in a row
    @Throws(IOException::class)
    fun acquireNewChannel(): Channel? {
        var channel: Channel? = null
        // The count is a field, reset when an active channel arrives or when a call gives up.
        while (inactiveChannelCreatedCount <= 5) {
            // Blocks until the pool completes the acquire; .now then holds the channel.
            val createdChannel = this.fixedChannelPool!!.acquire().syncUninterruptibly().now
            if (!createdChannel!!.isActive) {
                // The channel goes back to the pool before it is closed, so the pool's acquired
                // count is freed.
                this.fixedChannelPool!!.release(createdChannel)
                logger.info("Released inactive channel from pool and closing the same: {}", createdChannel.toString())
                createdChannel.close()
                synchronized(this) { inactiveChannelCreatedCount++ }
                continue
            } else {
                logger.info("Active Channel created, {}", createdChannel.toString())
                synchronized(this) {
                    logger.debug("Resetting inactive channel created count")
                    inactiveChannelCreatedCount = 0
                }

                if (this.alreadyUsedChannels != null) {
                    synchronized(alreadyUsedChannels!!) { this.alreadyUsedChannels!!.add(createdChannel) }
                }
                channel = createdChannel
                break
            }
        }
        // Reached only when the loop runs out, for example when the count climbs from 0 to 6
        // through six inactive channels; the count is reset and null is returned.
        if (channel == null) {
            synchronized(this) { inactiveChannelCreatedCount = 0 }
        }

        return channel
    }

    fun releaseChannelToPool(channel: Channel) {
        this.fixedChannelPool?.release(channel)
    }

    fun closeNettyChannelPool() {
        this.fixedChannelPool?.close()
    }

    @Synchronized
    fun getMatchingNumber(): Int {
        // With recyclePoint 32767, the call that sees 32767 resets the counter and returns 0, so
        // the values run from 0 to 32766.
        if (atomicInteger.get() >= recyclePoint) {
            atomicInteger.set(0)
            return atomicInteger.getAndIncrement()
        }
        return atomicInteger.getAndIncrement()
    }


    @Synchronized
    @Throws(IOException::class)
    fun getAvailableChannel(): Channel? {

        var retChannel: Channel? = null

            logger.info("Getting available channel")

            // Every call scans from the list head; an earlier call may have left the iterator exhausted.
            synchronized(usedChannelIterator!!) { usedChannelIterator = alreadyUsedChannels?.iterator() }
            while (usedChannelIterator!!.hasNext()) {
                val channel = usedChannelIterator!!.next()

                if (!channel.isActive) {
                    logger.info("Got a channel which is not active, removing the same {}", channel.toString())
                    // removeChannel drops this element through the shared iterator, and the scan
                    // then restarts from the list head with a fresh iterator.
                    removeChannel(channel)
                    logger.info("Trying to acquire new channel")
                    // The scan goes on after this: the new channel is appended to the list, and a
                    // writable channel found later replaces retChannel.
                    retChannel = acquireNewChannel()
                    synchronized(usedChannelIterator!!) { usedChannelIterator = alreadyUsedChannels?.iterator() }
                } else {
                    if (channel.isWritable) {
                        logger.info("Got active writable channel for request, {}", channel.toString())
                        retChannel = channel
                        break
                    } else {
                        // A channel that is not writable stays in the list; if none is writable,
                        // another channel is acquired below.
                        logger.info("Got active channel but was not writable, {}", channel.toString())
                    }
                }
            }
        if (retChannel != null) {
            logger.info("Finally!! Returning active writable channel to client")
            return retChannel
        } else {
            try {
                logger.info("Acquiring new channel")
                // acquireNewChannel returns null after repeated inactive connections, so this
                // method can return null.
                retChannel = acquireNewChannel()
            } catch (e: IOException) {
                logger.error("IO Exception thrown: {}", e.message)
            }
        }
        synchronized(usedChannelIterator!!) { usedChannelIterator = alreadyUsedChannels?.iterator() }
        return retChannel
    }

    @Synchronized
    fun removeChannel(channel: Channel) {
        logger.info("Closing the channel in removeChannel(): {}", channel.toString())
        // The shared iterator removes the element it returned last, which in getAvailableChannel
        // is this channel, so the list removal that follows finds nothing more to remove.
        channel.close()
        if (usedChannelIterator != null) {
            usedChannelIterator!!.remove()
        }

        if (alreadyUsedChannels != null) {
            alreadyUsedChannels!!.remove(channel)
        }

        if (fixedChannelPool != null) {
            // Releasing the closed channel lets the pool account for its slot.
            this.fixedChannelPool!!.release(channel)
        }

    }


    companion object {
        /**
         * Shared logger, also used by ClientSocketHandlerSubject.
         */
        val logger : Logger = LoggerFactory.getLogger(GenericSocketClient::class.java)
    }

}
