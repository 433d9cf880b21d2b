/*
 * Enforces one overall deadline, 8 seconds by default, on a chain of control-plane HTTP calls.
 * withControlRequestBudget installs a budget in a thread-local for the length of an operation and
 * restores any outer budget afterwards. Code below it reads the budget to shrink socket timeouts
 * to the time that remains, and aborts once time runs out or the thread is interrupted. Response
 * readers check the budget on each chunk.
 */
package pro.zallatia.vpn

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

internal class ControlRequestBudget(
    private val timeoutMillis: Long = 8_000L,
    private val nowMillis: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
) {
    private val startedAt = nowMillis()

    init {
        require(timeoutMillis > 0)
    }

    fun remainingMillis(): Long {
        if (Thread.currentThread().isInterrupted) throw InterruptedException("Control request interrupted")
        val elapsed = nowMillis() - startedAt
        // Elapsed time outside 0 until timeout ends the budget: with 8 000 ms, 7 999 elapsed
        // leaves 1 ms and 8 000 throws.
        if (elapsed !in 0 until timeoutMillis) throw SocketTimeoutException("Control preflight budget exhausted")
        return timeoutMillis - elapsed
    }

    fun socketTimeout(maximumMillis: Int): Int =
        maximumMillis.toLong().coerceAtMost(CONTROL_BUDGET_SOCKET_TIMEOUT_MS.toLong()).coerceAtMost(remainingMillis()).toInt()

    fun ensureActive() { remainingMillis() }
}

const val CONNECTION_CONTROL_BUDGET_MS = 8_000L

private const val CONTROL_BUDGET_SOCKET_TIMEOUT_MS = 3_000
private val connectionControlBudget = ThreadLocal<ControlRequestBudget>()

internal fun currentControlRequestBudget(): ControlRequestBudget? = connectionControlBudget.get()

internal fun <T> withControlRequestBudget(
    budget: ControlRequestBudget,
    operation: () -> T
): T {
    val previous = connectionControlBudget.get()
    connectionControlBudget.set(budget)
    try {
        // Checked before the operation starts, so an interrupted thread fails at once.
        budget.ensureActive()
        return operation()
    } finally {
        if (previous == null) {
            connectionControlBudget.remove()
        } else {
            connectionControlBudget.set(previous)
        }
    }
}

internal fun controlRequestTimeout(defaultMillis: Int): Int =
    currentControlRequestBudget()?.socketTimeout(defaultMillis) ?: defaultMillis

internal fun readControlAccountResponse(
    connection: HttpURLConnection,
    status: Int,
    stream: () -> InputStream?
): String = try {
    stream()?.use { input -> readControlResponse(input, connection) }.orEmpty()
} catch (exception: Exception) {
    // Without a budget, or for statuses other than 401 and 403, the original read error is
    // rethrown unchanged.
    if (currentControlRequestBudget() == null || (status != 401 && status != 403)) {
        throw exception
    }
    throw ApiException(
        status,
        "Не удалось подтвердить авторизацию аккаунта",
        connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
    )
}

internal fun readControlResponse(
    stream: InputStream,
    connection: HttpURLConnection,
    maxBytes: Int = Int.MAX_VALUE
): String {
    val budget = currentControlRequestBudget()
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        // The read timeout shrinks before every read, so one slow read cannot outlast the budget.
        budget?.let { connection.readTimeout = it.socketTimeout(connection.readTimeout) }
        val read = stream.read(chunk)
        if (read < 0) break
        budget?.ensureActive()
        // Caps the total body at maxBytes; the chunk that would exceed it throws
        // IllegalArgumentException.
        require(read <= maxBytes - buffer.size()) { "Ответ сервера превышает допустимый размер" }
        buffer.write(chunk, 0, read)
    }
    budget?.ensureActive()
    return buffer.toString(Charsets.UTF_8.name())
}
