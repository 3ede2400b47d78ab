package com.lanvoza.tpa.netty

/**
 * A marker interface to signal that the implementation will receive @0800 echo test messages
 */
interface HeartBeatClientSocketHandler
