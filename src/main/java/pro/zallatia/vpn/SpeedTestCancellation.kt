/*
 * Lets a speed test cancel its in-flight network work from another thread. HTTP connections and
 * sockets are registered while in use and unregistered afterwards, and cancel() closes everything
 * still registered. The cancelled flag is set only once, atomically. Registration checks the flag
 * under the same lock that cancel() uses to snapshot and clear the sets, so a resource registered
 * after cancellation is closed at once and its caller gets an IllegalStateException. Workers call
 * ensureActive between steps to stop at the next check.
 */
package pro.zallatia.vpn

import java.net.HttpURLConnection
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

internal class SpeedTestCancellation {
    private val cancelled = AtomicBoolean(false)
    private val lock = Any()
    private val connections = LinkedHashSet<HttpURLConnection>()
    private val sockets = LinkedHashSet<Socket>()

    val isCancelled: Boolean
        get() = cancelled.get()

    fun ensureActive() {
        if (isCancelled) throw IllegalStateException("Тест отменён")
    }

    fun register(connection: HttpURLConnection) {
        val closeNow = synchronized(lock) {
            if (isCancelled) true else {
                connections += connection
                false
            }
        }
        if (closeNow) {
            connection.disconnect()
            ensureActive()
        }
    }

    fun unregister(connection: HttpURLConnection) {
        synchronized(lock) { connections.remove(connection) }
    }

    fun register(socket: Socket) {
        val closeNow = synchronized(lock) {
            if (isCancelled) true else {
                sockets += socket
                false
            }
        }
        if (closeNow) {
            socket.close()
            ensureActive()
        }
    }

    fun unregister(socket: Socket) {
        synchronized(lock) { sockets.remove(socket) }
    }

    fun cancel() {
        if (!cancelled.compareAndSet(false, true)) return
        val activeConnections: List<HttpURLConnection>
        val activeSockets: List<Socket>
        // Take snapshots under the lock and close them outside it.
        synchronized(lock) {
            activeConnections = connections.toList()
            connections.clear()
            activeSockets = sockets.toList()
            sockets.clear()
        }
        activeConnections.forEach { runCatching { it.disconnect() } }
        activeSockets.forEach { runCatching { it.close() } }
    }
}
