/*
 * Tracks the HTTP connections one batch of speed-test workers has open, so that one cancel
 * disconnects them all. After cancel, register disconnects the new connection and throws, so a
 * worker that starts late cannot keep transferring.
 */
package pro.zallatia.vpn

import java.net.HttpURLConnection

internal class SpeedTestPhaseConnections {
    private val lock = Any()
    private val connections = mutableSetOf<HttpURLConnection>()
    private var cancelled = false

    fun register(connection: HttpURLConnection) {
        var close = false
        synchronized(lock) {
            if (cancelled) {
                close = true
            } else {
                connections += connection
            }
        }
        if (close) {
            connection.disconnect()
            throw IllegalStateException("speed phase cancelled")
        }
    }

    fun unregister(connection: HttpURLConnection) {
        synchronized(lock) {
            connections -= connection
        }
    }

    fun cancel() {
        val active: List<HttpURLConnection>
        synchronized(lock) {
            if (cancelled) return
            cancelled = true
            // Copied and cleared under the lock but disconnected outside it, so register and
            // unregister never wait on a disconnect.
            active = connections.toList()
            connections.clear()
        }
        active.forEach { connection ->
            runCatching { connection.disconnect() }
        }
    }
}
