package com.lanvoza.tpa.netty

/**
 * Enum to map {@link HeartBeatClientSocketHandler} implementation for each type
 */
enum class HeartBeatType {
    VANTIV {
        // Each call builds a new handler instance.
        override fun getImpl() : HeartBeatClientSocketHandler {
            return HeartBeatClientSocketHandlerSubject()
        }
    };

    abstract fun getImpl() : HeartBeatClientSocketHandler
}
