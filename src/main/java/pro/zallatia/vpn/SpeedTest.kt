package pro.zallatia.vpn

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.text.Charsets

internal const val SPEED_TEST_LATENCY_TOTAL_REQUESTS = 10
internal const val SPEED_TEST_LATENCY_WARMUP_REQUESTS = 1
internal const val SPEED_TEST_LATENCY_MEASURED_REQUESTS = SPEED_TEST_LATENCY_TOTAL_REQUESTS - SPEED_TEST_LATENCY_WARMUP_REQUESTS
internal const val SPEED_TEST_PHASE_MINIMUM_MS = 8_000L
internal const val SPEED_TEST_PHASE_EXTENSION_MS = 5_000L
internal const val SPEED_TEST_PHASE_MAXIMUM_MS = 40_000L
internal const val SPEED_TEST_PHASE_TIMEOUT_MS = 20_000L
internal const val SPEED_TEST_RAMP_STAGE_MS = 2_000L
internal const val SPEED_TEST_CONFIRMED_RATE_WINDOW_NANOS = 2_000_000_000L
internal const val SPEED_TEST_TRANSFER_SAFETY_BYTES = 8_000_000_000L
private const val SPEED_TEST_HTTP_HEADER_LIMIT = 32 * 1024

internal fun speedTestPingRequest(
    pathAndQuery: String,
    authority: String,
    accessToken: String,
): ByteArray {
    // CR or LF in any value would start a new header line, so all three are rejected; the path
    // must be origin-form, starting with '/'.
    require(pathAndQuery.startsWith('/') && '\r' !in pathAndQuery && '\n' !in pathAndQuery)
    require(authority.isNotBlank() && '\r' !in authority && '\n' !in authority)
    require(accessToken.isNotBlank() && '\r' !in accessToken && '\n' !in accessToken)
    return buildString {
        append("GET ").append(pathAndQuery).append(" HTTP/1.1\r\n")
        append("Host: ").append(authority).append("\r\n")
        append("Authorization: Bearer ").append(accessToken).append("\r\n")
        append("Accept: application/octet-stream\r\n")
        append("User-Agent: ZallaTia-Speed-Diagnostics/2\r\n")
        append("Connection: keep-alive\r\n\r\n")
    }.toByteArray(Charsets.US_ASCII)
}

@Throws(IOException::class)
internal fun readSpeedTestPingResponse(input: InputStream): SpeedTestPingResponse {
    val response = ByteArrayOutputStream()
    // Holds the three bytes before the current one; together with the current byte they must form
    // CR LF CR LF.
    var tail = IntArray(3) { -1 }
    // Read byte by byte until the blank line that ends the headers.
    while (response.size() < SPEED_TEST_HTTP_HEADER_LIMIT) {
        val byte = input.read()
        if (byte < 0) throw EOFException("node closed the persistent latency connection")
        response.write(byte)
        if (tail[0] == '\r'.code &&
            tail[1] == '\n'.code &&
            tail[2] == '\r'.code &&
            byte == '\n'.code
        ) break
        tail[0] = tail[1]
        tail[1] = tail[2]
        tail[2] = byte
    }
    // The whole header block, blank line included, must stay under 32 KiB; reaching the limit
    // fails even if the terminator was the last byte.
    check(response.size() < SPEED_TEST_HTTP_HEADER_LIMIT) {
        "node latency response headers are too large"
    }

    val lines = String(response.toByteArray(), Charsets.US_ASCII).split("\r\n")
    val status = lines.firstOrNull()
    // From "HTTP/1.1 204 No Content" this takes the second token, 204. Any other first line, or a
    // non-numeric code, is an error.
    val statusCode = if (status?.startsWith("HTTP/1.") == true) {
        status.substringAfter(' ')
            .substringBefore(' ')
            .toIntOrNull()
    } else {
        null
    } ?: error("node returned an invalid latency response")
    val headers = lines
        .drop(1)
        .mapNotNull { line ->
            val separator = line.indexOf(':')
            // Lines without a name before ':' are dropped, including the empty lines after the
            // header block. Names are compared in lower case, and a repeated header keeps its last
            // value.
            if (separator <= 0) null else {
                line.substring(0, separator).trim().lowercase(Locale.ROOT) to
                    line.substring(separator + 1).trim()
            }
        }
        .toMap()
    return SpeedTestPingResponse(
        statusCode = statusCode,
        testID = headers["x-zallatia-test-id"].orEmpty(),
        connectionClose = headers["connection"]
            .orEmpty()
            .split(',')
            .any { it.trim().equals("close", ignoreCase = true) },
    )
}

internal fun validateSpeedTestPingResponse(
    response: SpeedTestPingResponse,
    expectedTestID: String,
) {
    // Only 204 is accepted, so a 200 with a body fails here.
    if (response.statusCode != 204) error("ping HTTP ${response.statusCode}")
    if (response.testID != expectedTestID) {
        error("node returned a response for another speed test")
    }
    if (response.connectionClose) {
        error("node closed the persistent latency connection")
    }
}

internal fun controlledSpeedTestControls(
    running: Boolean,
    stopRequested: Boolean = false,
): ControlledSpeedTestControls {
    return ControlledSpeedTestControls(
        showStart = !running,
        showStop = running,
        stopEnabled = running && !stopRequested,
        closeEnabled = !running,
    )
}

internal fun speedTestMaximumUnavailable(value: Double, saturation: String): Boolean {
    return value <= 0.0 && saturation in setOf(
        "not_saturated",
        "time_limited",
        "safety_limited",
        "budget_limited",
        "incomplete",
    )
}

internal fun validateAcknowledgedUpload(header: String?, written: Long) {
    val value = header?.trim().orEmpty()
    // A missing or blank header skips the check. A non-numeric value parses to null and always
    // fails.
    if (value.isEmpty()) return
    val acknowledged = value.toLongOrNull()
    check(acknowledged == written) { "Нода подтвердила $value из $written байт" }
}

internal fun recordAcknowledgedUpload(
    progress: AtomicLong,
    header: String?,
    written: Long,
) {
    // Validation runs first, so a mismatched acknowledgement adds nothing to progress.
    validateAcknowledgedUpload(header, written)
    progress.addAndGet(written)
}

internal fun mergeAndroidSpeedTestProgress(
    previous: AndroidSpeedTestProgress,
    update: AndroidSpeedTestProgress,
): AndroidSpeedTestProgress {
    // Maxima never go down; latency values keep the previous ones until the update has its own.
    return AndroidSpeedTestProgress(
        phase = update.phase,
        downloadCurrentMbps = update.downloadCurrentMbps,
        downloadMaximumMbps = maxOf(previous.downloadMaximumMbps, update.downloadMaximumMbps),
        downloadStableMbps = maxOf(previous.downloadStableMbps, update.downloadStableMbps),
        uploadCurrentMbps = update.uploadCurrentMbps,
        uploadMaximumMbps = maxOf(previous.uploadMaximumMbps, update.uploadMaximumMbps),
        uploadStableMbps = maxOf(previous.uploadStableMbps, update.uploadStableMbps),
        transferredBytes = maxOf(previous.transferredBytes, update.transferredBytes),
        elapsedMS = maxOf(previous.elapsedMS, update.elapsedMS),
        pingMS = update.pingMS ?: previous.pingMS,
        jitterMS = update.jitterMS ?: previous.jitterMS,
        packetLossPercent = update.packetLossPercent ?: previous.packetLossPercent,
    )
}

/**
 * Best trimmed mean over a sliding window. With window 3 this is the median: [10, 50, 20, 30]
 * gives windows with medians 20 and 30, so the result is 30. Fewer samples than the window gives
 * 0.0.
 */
internal fun maximumStableSpeed(samples: List<Double>, window: Int = 3): Double {
    if (window < 1 || samples.size < window) return 0.0
    var best = 0.0
    for (start in 0..samples.size - window) {
        val values = samples.subList(start, start + window).sorted()
        val trimmed = if (values.size >= 3) values.subList(1, values.size - 1) else values
        best = maxOf(best, trimmed.average())
    }
    return best
}

internal fun speedTestReachedPlateau(
    samples: List<Double>,
    window: Int = 5,
    tolerance: Double = 0.06,
): Boolean {
    // Two full windows are needed. For example, 100 then 105 differs by 5/105 ≈ 0.048, which is
    // within 0.06, so that counts as a plateau.
    if (window < 2 || samples.size < window * 2 || tolerance <= 0.0) return false
    val previous = maximumStableSpeed(samples.subList(samples.size - window * 2, samples.size - window), window)
    val current = maximumStableSpeed(samples.subList(samples.size - window, samples.size), window)
    if (previous <= 0.0 || current <= 0.0) return false
    return abs(current - previous) / maxOf(previous, current) <= tolerance
}

internal fun speedTestRateStillRising(
    samples: List<Double>,
    window: Int = 5,
    tolerance: Double = 0.06,
): Boolean {
    if (window < 2 || tolerance <= 0.0) return false
    // Before there are two windows, any positive last sample counts as rising.
    if (samples.size < window * 2) return samples.lastOrNull()?.let { it > 0.0 } == true
    val previous = maximumStableSpeed(samples.subList(samples.size - window * 2, samples.size - window), window)
    val current = maximumStableSpeed(samples.subList(samples.size - window, samples.size), window)
    // With the default tolerance, a previous value of 100 needs a current value above 106.
    return previous > 0.0 && current > previous * (1.0 + tolerance)
}

internal fun speedTestHasRecentFlow(samples: List<Double>, window: Int = 5): Boolean {
    // Samples at or below 0.01 Mbps count as no flow; window is at least 1.
    return samples.takeLast(window.coerceAtLeast(1)).any { it > 0.01 }
}

internal fun adaptiveSpeedConnections(maximum: Int): List<Int> {
    if (maximum <= 1) return listOf(1)
    if (maximum == 2) return listOf(1, 2)
    // Ramp stages capped at four connections: a maximum of 3 gives [1, 2, 3], and 8 gives [1, 2,
    // 4].
    return listOf(1, 2, minOf(4, maximum))
}

internal fun speedTestTunnelAvailable(
    state: String,
    healthy: Boolean,
    hasActiveResources: Boolean,
    startedAt: Long,
    serverID: String,
    protocolID: String,
): Boolean {
    return state == "connected" &&
        healthy &&
        hasActiveResources &&
        startedAt > 0 &&
        serverID.isNotBlank() &&
        protocolID.isNotBlank()
}

@Throws(InterruptedException::class)
internal fun runSpeedTestWorkerBatch(
    executor: ExecutorService,
    workers: List<Callable<Long>>,
    cancelPeers: () -> Unit,
): SpeedTestWorkerBatchOutcome {
    val completion = ExecutorCompletionService<Long>(executor)
    workers.forEach(completion::submit)
    var deadlineReached = false
    var failure: Exception? = null
    var completed = 0
    // An interrupted wait is retried so that every worker is collected.
    while (completed < workers.size) {
        val future = try {
            // take() yields futures in completion order, not submission order.
            completion.take().also { completed++ }
        } catch (error: InterruptedException) {
            // Only the first failure is kept, and peers are cancelled once.
            if (failure == null) {
                failure = error
                cancelPeers()
            }
            continue
        }
        try {
            future.get()
        } catch (error: ExecutionException) {
            val cause = error.cause ?: error
            // Reaching the phase deadline only sets a flag and never cancels the peers. A cause
            // that is not an Exception is wrapped.
            when (cause) {
                is SpeedPhaseDeadlineReached -> deadlineReached = true
                else -> if (failure == null) {
                    failure = cause as? Exception ?: RuntimeException(cause)
                    cancelPeers()
                }
            }
        }
    }
    return SpeedTestWorkerBatchOutcome(deadlineReached, failure)
}

internal fun speedTestPhaseResult(
    bytes: Long,
    durationNanos: Long,
    measuredMaximumMbps: Double,
    liveMaximumMbps: Double,
    stableMaximumMbps: Double,
    connections: Int,
    saturation: String,
): SpeedPhaseResult {
    // At least 1 ns avoids a zero divisor, and the reported duration is at least 1 ms.
    val duration = durationNanos.coerceAtLeast(1L)
    val averageMbps = speedRateMbps(bytes, duration)
    return SpeedPhaseResult(
        bytes = bytes,
        durationMS = maxOf(1L, TimeUnit.NANOSECONDS.toMillis(duration)),
        averageMbps = averageMbps,
        maximumMbps = maxOf(liveMaximumMbps, measuredMaximumMbps, averageMbps),
        stableMbps = stableMaximumMbps,
        connections = connections,
        saturation = saturation,
    )
}

internal fun speedRateMbps(bytes: Long, elapsedNanos: Long): Double {
    if (bytes <= 0L || elapsedNanos <= 0L) return 0.0
    // For example, 12,500,000 bytes in 1 s is 100,000,000 bit/s, which is 100 Mbps.
    val bitsPerSecond = bytes.toDouble() * 8.0 /
        (elapsedNanos.toDouble() / TimeUnit.SECONDS.toNanos(1).toDouble())
    return bitsPerSecond / 1_000_000.0
}
