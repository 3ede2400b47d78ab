/*
 * Tests GenericSocketClient's pooling and trace counter against a loopback ServerSocket that only
 * accepts connections and queues them, so each test can count the TCP connects the client makes.
 * The client's remote address is set to that server in init, and each test then drives pool calls
 * and checks connections, channel state or counter values. After each test, stop closes the pool,
 * shuts the event loop group and closes the server.
 */
package com.lanvoza.tpa.netty

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.pool.AbstractChannelPoolHandler
import io.netty.channel.pool.FixedChannelPool
import io.netty.channel.socket.nio.NioSocketChannel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@Timeout(10)
class GenericSocketClientTest {
    /**
     * Port 0 lets the system pick a free port, which init hands to the client. Binding to loopback
     * keeps the server local.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val accepted = LinkedBlockingQueue<Socket>()
    private val client = GenericSocketClient()

    init {
        // Once stop closes the server, accept throws, runCatching turns that into null, and `?:
        // break` ends the loop. The thread is a daemon, so it never holds the JVM open.
        thread(isDaemon = true) { while (true) accepted.add(runCatching { server.accept() }.getOrNull() ?: break) }
        client.remoteIp = "127.0.0.1"
        client.remotePort = server.localPort
    }

    @AfterEach
    fun stop() {
        client.closeNettyChannelPool()
        // A zero quiet period and a one-second timeout keep the shutdown from delaying the next
        // test.
        client.eventLoopGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync()
        server.close()
        accepted.forEach { it.close() }
    }

    /** Asserts that the server accepted exactly count connections. */
    private fun assertConnections(count: Int) {
        // Each poll removes one accepted socket. With a count of 2, two polls must succeed within
        // 2 seconds each, and a third poll must find nothing for 300 ms, ruling out an extra
        // connection.
        repeat(count) { assertNotNull(accepted.poll(2, TimeUnit.SECONDS)) }
        assertNull(accepted.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `reuses the pooled channel and replaces a closed one`() {
        client.initializeChannelPool()
        val channel = client.getAvailableChannel()!!
        // The second call is expected to return the same channel without a new connect, which
        // assertConnections(1) then confirms.
        assertSame(channel, client.getAvailableChannel())
        assertTrue(channel.isActive)
        assertConnections(1)

        // After the close, the client is expected to hand out a fresh active channel and drop the
        // closed one from alreadyUsedChannels.
        channel.close().sync()
        val replacement = client.getAvailableChannel()!!
        assertTrue(replacement.isActive)
        assertFalse(client.alreadyUsedChannels!!.contains(channel))
    }

    @Test
    fun `acquires again after giving up on inactive channels`() {
        var hostDown = true
        val bootstrap = Bootstrap().group(client.eventLoopGroup).channel(NioSocketChannel::class.java).remoteAddress(client.remoteIp, client.remotePort!!)
        // Replaces the client's pool with one whose handler closes every acquired channel while
        // hostDown is true, so acquireNewChannel sees only inactive channels. The pool holds at
        // most 10 connections.
        client.fixedChannelPool = FixedChannelPool(bootstrap, object : AbstractChannelPoolHandler() {
            override fun channelCreated(ch: Channel) {}
            override fun channelAcquired(ch: Channel) {
                if (hostDown) ch.close()
            }
        }, 10)
        // Expected to give up and return null rather than hand out a closed channel.
        assertNull(client.acquireNewChannel())
        hostDown = false
        assertTrue(client.acquireNewChannel()!!.isActive)
    }

    @Test
    fun `warm-up opens no more channels than the pool may hold`() {
        // The initial size is set above the maximum on purpose; warm-up is expected to stop at the
        // pool's limit of 2 connects.
        client.initialPoolSize = 3
        client.maxPoolSize = 2
        client.initializeChannelPool()
        assertConnections(2)
    }

    @Test
    fun `trace numbers count up and wrap at the recycle point`() {
        // With a recycle point of 3, the counter is expected to yield 0, 1, 2 and then start again
        // at 0.
        client.recyclePoint = 3
        assertEquals(listOf(0, 1, 2, 0, 1), List(5) { client.getMatchingNumber() })
    }
}
