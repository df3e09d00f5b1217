package com.valnebex.app.handler

import java.net.InetSocketAddress
import java.net.Socket

/** Connection timing for the server lists. */
object SpeedtestManager {

    /** TCP connect time to [host]:[port] in ms (at least 1), including name lookup; -1 on failure. */
    fun socketConnectTime(host: String, port: Int, timeoutMs: Int = 3000): Long {
        return try {
            Socket().use { socket ->
                val start = System.nanoTime()
                // A connect under one millisecond reports 1, so success is never 0. An
                // unresolvable host, a refusal or a timeout throws and gives -1.
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
            }
        } catch (e: Exception) {
            -1
        }
    }
}
