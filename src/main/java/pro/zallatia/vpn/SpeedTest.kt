package pro.zallatia.vpn

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import kotlin.random.Random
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
/** Live rates are sampled this often; each sample is the rate over the confirmed-rate window. */
private const val SPEED_TEST_SAMPLE_INTERVAL_MS = 500L
/** Ramp stages stop at four connections (see adaptiveSpeedConnections). */
private const val SPEED_TEST_MAXIMUM_CONNECTIONS = 4
/** One download request; a worker reads it until the phase deadline, then drops the connection. */
private const val SPEED_TEST_DOWNLOAD_REQUEST_BYTES = 32L * 1024 * 1024
private const val SPEED_TEST_UPLOAD_MINIMUM_REQUEST_BYTES = 64L * 1024
private const val SPEED_TEST_UPLOAD_MAXIMUM_REQUEST_BYTES = 8L * 1024 * 1024
private const val SPEED_TEST_BUFFER_BYTES = 64 * 1024
/** The node names the bytes of an upload request it received in this header. */
private const val SPEED_TEST_RECEIVED_BYTES_HEADER = "X-ZallaTia-Received-Bytes"
private const val SPEED_TEST_CERTIFICATE_MISMATCH = "Сертификат ноды не совпадает с закреплённым SHA-256"
private const val SPEED_TEST_TUNNEL_CHANGED = "VPN-подключение сменилось во время проверки скорости"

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


/**
 * Trusts exactly the node certificate whose SHA-256 (of its DER encoding) the panel announced in
 * SpeedTestStart, whoever issued it: nodes are not reached through the public CA system.
 */
private class SpeedTestNodeTrust(private val expectedSHA256: String) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val leaf = chain.firstOrNull() ?: throw CertificateException(SPEED_TEST_CERTIFICATE_MISMATCH)
        val actual = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
            .joinToString("") { byte -> "%02x".format(byte) }
        if (!MessageDigest.isEqual(actual.toByteArray(Charsets.US_ASCII), expectedSHA256.toByteArray(Charsets.US_ASCII))) {
            throw CertificateException(SPEED_TEST_CERTIFICATE_MISMATCH)
        }
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        throw CertificateException("the node diagnostics client accepts no client certificates")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/** One factory per test, so the transfer requests can share kept-alive connections. */
internal fun speedTestNodeSocketFactory(expectedSHA256: String): SSLSocketFactory =
    SSLContext.getInstance("TLS")
        .apply { init(null, arrayOf(SpeedTestNodeTrust(expectedSHA256)), null) }
        .socketFactory

/**
 * Nine measured pings after one warm-up, all over one kept-alive TLS connection to the node. The
 * pin is checked in the handshake, before the access key is sent. A ping that fails or times out
 * is a lost sample; the next ping opens a new connection, as the failed one is in an unknown state.
 */
@Throws(IOException::class)
internal fun measureSpeedTestLatency(
    start: SpeedTestStart,
    socketFactory: SSLSocketFactory,
    cancellation: SpeedTestCancellation,
    tunnelIsCurrent: () -> Boolean,
    progress: (AndroidSpeedTestProgress) -> Unit,
    startedNanos: Long = System.nanoTime(),
): LatencyResult {
    val url = URL(start.dataURL)
    val port = if (url.port > 0) url.port else url.defaultPort
    // The default port stays out of the Host header, as on the control-plane requests.
    val authority = if (url.port > 0 && url.port != url.defaultPort) "${url.host}:${url.port}" else url.host
    val request = speedTestPingRequest(url.path, authority, start.accessToken)
    var plain: Socket? = null
    var socket: SSLSocket? = null
    val close = {
        plain?.let { cancellation.unregister(it); runCatching { it.close() } }
        plain = null
        socket = null
    }
    try {
        val samples = ArrayList<Double>(SPEED_TEST_LATENCY_MEASURED_REQUESTS)
        repeat(SPEED_TEST_LATENCY_TOTAL_REQUESTS) { index ->
            cancellation.ensureActive()
            check(tunnelIsCurrent()) { SPEED_TEST_TUNNEL_CHANGED }
            val connection = socket ?: openSpeedTestLatencyConnection(
                Socket().also { plain = it },
                url,
                port,
                socketFactory,
                cancellation,
            ).also { socket = it }
            val elapsed = try {
                val sent = System.nanoTime()
                connection.outputStream.write(request)
                connection.outputStream.flush()
                val response = readSpeedTestPingResponse(connection.inputStream)
                val answered = System.nanoTime() - sent
                validateSpeedTestPingResponse(response, start.testID)
                answered
            } catch (_: IOException) {
                null
            } catch (_: IllegalStateException) {
                null
            }
            if (elapsed == null) close()
            // The warm-up answer also carries the connection's first-use costs, so it is not counted.
            if (elapsed != null && index >= SPEED_TEST_LATENCY_WARMUP_REQUESTS) samples += elapsed / 1_000_000.0
            progress(
                AndroidSpeedTestProgress(
                    phase = "latency",
                    elapsedMS = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos),
                    pingMS = samples.takeIf { it.isNotEmpty() }?.average(),
                ),
            )
        }
        return speedTestLatencyResult(samples)
    } finally {
        close()
    }
}

/** Connects [plain] to the node and layers TLS over it, so SNI names the node as in the data URL. */
private fun openSpeedTestLatencyConnection(
    plain: Socket,
    url: URL,
    port: Int,
    socketFactory: SSLSocketFactory,
    cancellation: SpeedTestCancellation,
): SSLSocket {
    cancellation.register(plain)
    plain.connect(InetSocketAddress(url.host, port), SPEED_TEST_PHASE_TIMEOUT_MS.toInt())
    plain.soTimeout = SPEED_TEST_PHASE_TIMEOUT_MS.toInt()
    val socket = socketFactory.createSocket(plain, url.host, port, true) as SSLSocket
    try {
        socket.startHandshake()
    } catch (error: SSLException) {
        // A pin mismatch is reported with its own message, not as a generic TLS failure.
        if (generateSequence<Throwable>(error) { it.cause }.any { it.message == SPEED_TEST_CERTIFICATE_MISMATCH }) {
            throw IllegalStateException(SPEED_TEST_CERTIFICATE_MISMATCH)
        }
        throw error
    }
    return socket
}

/**
 * Jitter is the mean difference between consecutive samples; loss counts the measured requests
 * that gave no sample.
 */
internal fun speedTestLatencyResult(samples: List<Double>): LatencyResult {
    if (samples.isEmpty()) return LatencyResult(0, 0.0, 0.0, 0.0, 0.0, 100.0)
    val jitter = if (samples.size < 2) 0.0 else samples.zipWithNext { previous, next -> abs(next - previous) }.average()
    val missing = (SPEED_TEST_LATENCY_MEASURED_REQUESTS - samples.size).coerceAtLeast(0)
    return LatencyResult(
        samples = samples.size,
        minimum = samples.min(),
        average = samples.average(),
        maximum = samples.max(),
        jitter = jitter,
        loss = missing * 100.0 / SPEED_TEST_LATENCY_MEASURED_REQUESTS,
    )
}

/**
 * Upload requests aim at a quarter of the confirmed-rate window each, so acknowledgements arrive
 * often enough for the window to see a steady rate: a request under half that time doubles the
 * next one, one over twice that time halves it, within 64 KiB..8 MiB.
 */
internal fun nextSpeedTestUploadBytes(current: Long, elapsedNanos: Long): Long {
    val target = SPEED_TEST_CONFIRMED_RATE_WINDOW_NANOS / 4
    val next = when {
        elapsedNanos < target / 2 -> current * 2
        elapsedNanos > target * 2 -> current / 2
        else -> current
    }
    return next.coerceIn(SPEED_TEST_UPLOAD_MINIMUM_REQUEST_BYTES, SPEED_TEST_UPLOAD_MAXIMUM_REQUEST_BYTES)
}

private fun openSpeedTestNodeConnection(
    url: URL,
    start: SpeedTestStart,
    socketFactory: SSLSocketFactory,
): HttpsURLConnection = (url.openConnection() as HttpsURLConnection).apply {
    sslSocketFactory = socketFactory
    // The pin names the one certificate the node may present; the names in it add nothing.
    hostnameVerifier = HostnameVerifier { _, _ -> true }
    connectTimeout = SPEED_TEST_PHASE_TIMEOUT_MS.toInt()
    readTimeout = SPEED_TEST_PHASE_TIMEOUT_MS.toInt()
    useCaches = false
    instanceFollowRedirects = false
    setRequestProperty("Authorization", "Bearer ${start.accessToken}")
    setRequestProperty("Accept", "application/octet-stream")
    // Identity, so the bytes counted are the bytes that crossed the tunnel.
    setRequestProperty("Accept-Encoding", "identity")
    setRequestProperty("User-Agent", "ZallaTia-Speed-Diagnostics/2")
}

private fun checkSpeedTestNodeResponse(connection: HttpsURLConnection, expectedStatus: Int, testID: String) {
    val status = connection.responseCode
    if (status != expectedStatus) error("node HTTP $status")
    if (connection.getHeaderField("X-ZallaTia-Test-Id").orEmpty() != testID) {
        error("node returned a response for another speed test")
    }
}

private fun checkSpeedPhaseDeadline(deadlineNanos: AtomicLong) {
    if (System.nanoTime() >= deadlineNanos.get()) throw SpeedPhaseDeadlineReached()
}

/**
 * Downloads until the phase deadline: each request asks the node for a fixed number of bytes, every
 * byte read counts at once, and the deadline drops the connection mid-body.
 */
private fun speedTestDownloadWorker(
    start: SpeedTestStart,
    socketFactory: SSLSocketFactory,
    cancellation: SpeedTestCancellation,
    connections: SpeedTestPhaseConnections,
    transferred: AtomicLong,
    deadlineNanos: AtomicLong,
): Callable<Long> = Callable {
    val url = URL("${start.dataURL}?bytes=$SPEED_TEST_DOWNLOAD_REQUEST_BYTES")
    val buffer = ByteArray(SPEED_TEST_BUFFER_BYTES)
    while (System.nanoTime() < deadlineNanos.get()) {
        val connection = openSpeedTestNodeConnection(url, start, socketFactory)
        connections.register(connection)
        var complete = false
        try {
            cancellation.register(connection)
            checkSpeedTestNodeResponse(connection, 200, start.testID)
            val input = connection.inputStream
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                transferred.addAndGet(read.toLong())
                checkSpeedPhaseDeadline(deadlineNanos)
            }
            // A body read to its end leaves the connection for the next request.
            input.close()
            complete = true
        } finally {
            connections.unregister(connection)
            cancellation.unregister(connection)
            if (!complete) connection.disconnect()
        }
    }
    // Only the deadline or a failure ends a worker.
    throw SpeedPhaseDeadlineReached()
}

/**
 * Uploads until the phase deadline. A request counts only once the node has acknowledged it
 * (recordAcknowledgedUpload), so the deadline cutting a request off drops its bytes.
 */
private fun speedTestUploadWorker(
    start: SpeedTestStart,
    socketFactory: SSLSocketFactory,
    cancellation: SpeedTestCancellation,
    connections: SpeedTestPhaseConnections,
    transferred: AtomicLong,
    deadlineNanos: AtomicLong,
): Callable<Long> = Callable {
    val url = URL(start.dataURL)
    // Random bytes, so no compression on the way shortens what is measured.
    val payload = Random.nextBytes(SPEED_TEST_BUFFER_BYTES)
    var size = SPEED_TEST_UPLOAD_MINIMUM_REQUEST_BYTES
    while (System.nanoTime() < deadlineNanos.get()) {
        val connection = openSpeedTestNodeConnection(url, start, socketFactory).apply {
            requestMethod = "POST"
            doOutput = true
            setFixedLengthStreamingMode(size)
            setRequestProperty("Content-Type", "application/octet-stream")
        }
        connections.register(connection)
        var complete = false
        val sent = System.nanoTime()
        try {
            cancellation.register(connection)
            val output = connection.outputStream
            var written = 0L
            while (written < size) {
                val chunk = minOf(payload.size.toLong(), size - written).toInt()
                output.write(payload, 0, chunk)
                written += chunk
                checkSpeedPhaseDeadline(deadlineNanos)
            }
            output.close()
            checkSpeedTestNodeResponse(connection, 204, start.testID)
            recordAcknowledgedUpload(transferred, connection.getHeaderField(SPEED_TEST_RECEIVED_BYTES_HEADER), written)
            complete = true
        } finally {
            connections.unregister(connection)
            cancellation.unregister(connection)
            if (!complete) connection.disconnect()
        }
        size = nextSpeedTestUploadBytes(size, System.nanoTime() - sent)
    }
    // Only the deadline or a failure ends a worker.
    throw SpeedPhaseDeadlineReached()
}

/**
 * One transfer phase. Ramp stages of adaptiveSpeedConnections run SPEED_TEST_RAMP_STAGE_MS each
 * while the rate still rises; the stage where it stops rising (or the last) then holds until the
 * phase has run SPEED_TEST_PHASE_MINIMUM_MS, extended by SPEED_TEST_PHASE_EXTENSION_MS while the
 * rate flows, has no plateau and still rises, up to SPEED_TEST_PHASE_MAXIMUM_MS. The ramp's bytes
 * are warm-up: the result counts the holding stage only. Returns the result and the warm-up bytes.
 * [publish] gets the current, maximum and stable rates and the phase's bytes at every sample.
 */
@Throws(Exception::class)
internal fun runSpeedTestPhase(
    executor: ExecutorService,
    cancellation: SpeedTestCancellation,
    tunnelIsCurrent: () -> Boolean,
    publish: (currentMbps: Double, maximumMbps: Double, stableMbps: Double, bytes: Long) -> Unit,
    worker: (SpeedTestPhaseConnections, AtomicLong, AtomicLong) -> Callable<Long>,
): Pair<SpeedPhaseResult, Long> {
    val stages = adaptiveSpeedConnections(SPEED_TEST_MAXIMUM_CONNECTIONS)
    val transferred = AtomicLong()
    val deadline = AtomicLong()
    val samples = ArrayList<Double>()
    val started = System.nanoTime()
    val minimumEnd = started + TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_PHASE_MINIMUM_MS)
    val maximumEnd = started + TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_PHASE_MAXIMUM_MS)
    val sampleNanos = TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_SAMPLE_INTERVAL_MS)
    // (time, bytes) points; the first is the newest one at least a window old.
    val history = ArrayDeque<Pair<Long, Long>>().apply { addLast(started to 0L) }
    var stage = 0
    var holding = stages.size == 1
    var warmupBytes = 0L
    var measuredFrom = started
    var measuredMaximum = 0.0
    var liveMaximum = 0.0
    var saturation = ""

    while (true) {
        val batchStarted = System.nanoTime()
        val batchBytes = transferred.get()
        if (holding) {
            warmupBytes = batchBytes
            measuredFrom = batchStarted
        }
        // The holding stage lasts at least one stage, also where the ramp overran the minimum.
        deadline.set(
            if (holding) maxOf(minimumEnd, batchStarted + TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_RAMP_STAGE_MS))
            else batchStarted + TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_RAMP_STAGE_MS),
        )
        val connections = SpeedTestPhaseConnections()
        val workers = List(stages[stage]) { worker(connections, transferred, deadline) }
        val batch = executor.submit(Callable { runSpeedTestWorkerBatch(executor, workers, CancelPhaseConnections(connections)) })
        var outcome: SpeedTestWorkerBatchOutcome? = null
        var stopped: Exception? = null
        try {
            while (outcome == null) {
                outcome = try {
                    batch.get(SPEED_TEST_SAMPLE_INTERVAL_MS, TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    null
                }
                val now = System.nanoTime()
                val bytes = transferred.get()
                history.addLast(now to bytes)
                while (history.size > 1 && now - history[1].first >= SPEED_TEST_CONFIRMED_RATE_WINDOW_NANOS) {
                    history.removeFirst()
                }
                val (since, base) = history.first()
                val current = speedRateMbps(bytes - base, now - since)
                // A rate is confirmed, and becomes a sample, only once it spans the whole window.
                if (now - since >= SPEED_TEST_CONFIRMED_RATE_WINDOW_NANOS) {
                    samples += current
                    liveMaximum = maxOf(liveMaximum, current)
                }
                publish(current, liveMaximum, maximumStableSpeed(samples), bytes)
                if (outcome != null) break
                if (stopped == null) {
                    stopped = runCatching {
                        cancellation.ensureActive()
                        check(tunnelIsCurrent()) { SPEED_TEST_TUNNEL_CHANGED }
                    }.exceptionOrNull() as Exception?
                    if (stopped != null) connections.cancel()
                }
                if (bytes >= SPEED_TEST_TRANSFER_SAFETY_BYTES) {
                    saturation = "safety_limited"
                    deadline.set(now)
                } else if (holding && now + sampleNanos >= deadline.get() && deadline.get() < maximumEnd &&
                    speedTestHasRecentFlow(samples) &&
                    !speedTestReachedPlateau(samples) &&
                    speedTestRateStillRising(samples)
                ) {
                    // Decided one sample ahead, so the workers never see the deadline that is moved.
                    deadline.set(minOf(deadline.get() + TimeUnit.MILLISECONDS.toNanos(SPEED_TEST_PHASE_EXTENSION_MS), maximumEnd))
                }
            }
        } finally {
            // Leaving early (an interrupt) must not leave the workers transferring.
            if (outcome == null) connections.cancel()
        }
        measuredMaximum = maxOf(measuredMaximum, speedRateMbps(transferred.get() - batchBytes, System.nanoTime() - batchStarted))
        val failure = stopped ?: outcome?.failure
        if (failure != null) {
            // A stop by the user ends the test as stopped; anything else keeps what was measured.
            cancellation.ensureActive()
            throw SpeedPhaseFailed(
                speedTestPhaseResult(
                    transferred.get() - warmupBytes,
                    System.nanoTime() - measuredFrom,
                    measuredMaximum,
                    liveMaximum,
                    maximumStableSpeed(samples),
                    stages[stage],
                    "incomplete",
                ),
                failure,
            )
        }
        if (holding || saturation.isNotEmpty()) break
        if (stage < stages.lastIndex && speedTestRateStillRising(samples)) {
            stage++
            holding = stage == stages.lastIndex
        } else {
            holding = true
        }
    }
    if (saturation.isEmpty()) {
        saturation = when {
            speedTestReachedPlateau(samples) -> "saturated"
            deadline.get() >= maximumEnd -> "time_limited"
            else -> "not_saturated"
        }
    }
    val result = speedTestPhaseResult(
        bytes = transferred.get() - warmupBytes,
        durationNanos = System.nanoTime() - measuredFrom,
        measuredMaximumMbps = measuredMaximum,
        liveMaximumMbps = liveMaximum,
        stableMaximumMbps = maximumStableSpeed(samples),
        connections = stages[stage],
        saturation = saturation,
    )
    return result to warmupBytes
}

/**
 * The client's whole measurement against the node: latency, then the download and upload phases.
 * [tunnelIsCurrent] is asked at every ping and sample, so a reconnect mid-test ends it; a stop
 * through [cancellation] ends it with the cancellation's own error, a failed phase with
 * SpeedTestFailed.
 */
@Throws(Exception::class)
internal fun runSpeedTest(
    start: SpeedTestStart,
    cancellation: SpeedTestCancellation,
    tunnelIsCurrent: () -> Boolean,
    progress: (AndroidSpeedTestProgress) -> Unit,
): ClientSpeedMeasurement {
    val began = System.nanoTime()
    val elapsedMS = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - began) }
    val socketFactory = speedTestNodeSocketFactory(start.certificateSHA256)
    val countersBefore = ZallaTiaVpnService.trafficCounters()
    val latency = measureSpeedTestLatency(start, socketFactory, cancellation, tunnelIsCurrent, progress, began)
    progress(
        AndroidSpeedTestProgress(
            phase = "latency",
            elapsedMS = elapsedMS(),
            pingMS = latency.average,
            jitterMS = latency.jitter,
            packetLossPercent = latency.loss,
        ),
    )
    // What the test has measured so far, with the MTUs of the tunnel it runs on.
    var measured = ClientSpeedMeasurement(
        latencySamples = latency.samples,
        latencyMinMS = latency.minimum,
        latencyAverageMS = latency.average,
        latencyMaxMS = latency.maximum,
        jitterMS = latency.jitter,
        packetLossPercent = latency.loss,
        configuredMTU = ZallaTiaVpnService.CONFIGURED_MTU,
        appliedMTU = ZallaTiaVpnService.APPLIED_MTU,
    )
    val executor = Executors.newCachedThreadPool()
    try {
        val (download, warmupDownload) = runSpeedTestPhase(
            executor,
            cancellation,
            tunnelIsCurrent,
            { current, maximum, stable, bytes ->
                progress(
                    AndroidSpeedTestProgress(
                        phase = "download",
                        downloadCurrentMbps = current,
                        downloadMaximumMbps = maximum,
                        downloadStableMbps = stable,
                        transferredBytes = bytes,
                        elapsedMS = elapsedMS(),
                    ),
                )
            },
        ) { connections, transferred, deadline ->
            speedTestDownloadWorker(start, socketFactory, cancellation, connections, transferred, deadline)
        }
        measured = measured.withDownload(download, warmupDownload)
        val downloaded = download.bytes + warmupDownload
        val (upload, warmupUpload) = runSpeedTestPhase(
            executor,
            cancellation,
            tunnelIsCurrent,
            { current, maximum, stable, bytes ->
                progress(
                    AndroidSpeedTestProgress(
                        phase = "upload",
                        uploadCurrentMbps = current,
                        uploadMaximumMbps = maximum,
                        uploadStableMbps = stable,
                        transferredBytes = downloaded + bytes,
                        elapsedMS = elapsedMS(),
                    ),
                )
            },
        ) { connections, transferred, deadline ->
            speedTestUploadWorker(start, socketFactory, cancellation, connections, transferred, deadline)
        }
        val countersAfter = ZallaTiaVpnService.trafficCounters()
        // Counters from no tunnel, or only one end of the test, say nothing about it.
        val counted = countersBefore != null && countersAfter != null
        return measured.withUpload(upload, warmupUpload).copy(
            tunnelRXDelta = if (counted) (countersAfter.rx - countersBefore.rx).coerceAtLeast(0L) else 0L,
            tunnelTXDelta = if (counted) (countersAfter.tx - countersBefore.tx).coerceAtLeast(0L) else 0L,
        )
    } catch (failed: SpeedPhaseFailed) {
        // The failed phase is the download until that has finished (a finished phase names its
        // saturation); its partial values are marked "incomplete".
        throw SpeedTestFailed(
            if (measured.downloadSaturation.isEmpty()) measured.withDownload(failed.partial, 0L) else measured.withUpload(failed.partial, 0L),
            failed,
        )
    } finally {
        executor.shutdownNow()
    }
}

private fun ClientSpeedMeasurement.withDownload(phase: SpeedPhaseResult, warmupBytes: Long) = copy(
    downloadBytes = phase.bytes,
    downloadDurationMS = phase.durationMS,
    downloadMbps = phase.averageMbps,
    downloadMaximumMbps = phase.maximumMbps,
    downloadStableMbps = phase.stableMbps,
    downloadConnections = phase.connections,
    downloadSaturation = phase.saturation,
    warmupDownloadBytes = warmupBytes,
)

private fun ClientSpeedMeasurement.withUpload(phase: SpeedPhaseResult, warmupBytes: Long) = copy(
    uploadBytes = phase.bytes,
    uploadDurationMS = phase.durationMS,
    uploadMbps = phase.averageMbps,
    uploadMaximumMbps = phase.maximumMbps,
    uploadStableMbps = phase.stableMbps,
    uploadConnections = phase.connections,
    uploadSaturation = phase.saturation,
    warmupUploadBytes = warmupBytes,
)
