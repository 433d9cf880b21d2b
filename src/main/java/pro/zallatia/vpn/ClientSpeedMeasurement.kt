/*
 * Holds the results of one client-side speed and latency test and turns them into a JSON object.
 * The data class groups latency, jitter, loss, payload-probe, MTU, download and upload throughput,
 * warm-up bytes, tunnel counter deltas and ICMP figures. Every property has a default of zero, an
 * empty string or a fixed status text, so an instance can be built with only some of them set.
 * toJson reads each property once and writes it under a snake_case key.
 */
package pro.zallatia.vpn

import org.json.JSONObject

/**
 * Two string defaults are not empty: payloadProbeStatus starts as "unavailable" and transportPath
 * as "android_tun". The generated copy() can change chosen fields while the rest keep their
 * values.
 */
internal data class ClientSpeedMeasurement(
    val latencySamples: Int = 0,
    val latencyMinMS: Double = 0.0,
    val latencyAverageMS: Double = 0.0,
    val latencyMaxMS: Double = 0.0,
    val jitterMS: Double = 0.0,
    val packetLossPercent: Double = 0.0,
    val payloadProbeMaxBytes: Long = 0L,
    val payloadProbeStatus: String = "unavailable",
    val configuredMTU: Int = 0,
    val appliedMTU: Int = 0,
    val downloadBytes: Long = 0L,
    val downloadDurationMS: Long = 0L,
    val downloadMbps: Double = 0.0,
    val downloadMaximumMbps: Double = 0.0,
    val downloadStableMbps: Double = 0.0,
    val downloadConnections: Int = 0,
    val downloadSaturation: String = "",
    val uploadBytes: Long = 0L,
    val uploadDurationMS: Long = 0L,
    val uploadMbps: Double = 0.0,
    val uploadMaximumMbps: Double = 0.0,
    val uploadStableMbps: Double = 0.0,
    val uploadConnections: Int = 0,
    val uploadSaturation: String = "",
    val warmupDownloadBytes: Long = 0L,
    val warmupUploadBytes: Long = 0L,
    val tunnelRXDelta: Long = 0L,
    val tunnelTXDelta: Long = 0L,
    val transportPath: String = "android_tun",
    val icmpStatus: String = "",
    val icmpPath: String = "",
    val icmpAttempts: Int = 0,
    val icmpReplies: Int = 0,
    val icmpAverageMS: Double = 0.0,
    val icmpTunnelRoutes: Int = 0,
    val icmpRouteObservations: Int = 0,
    val error: String = ""
) {
    /**
     * Builds a new JSONObject on each call, so the result shares no state with earlier calls. A
     * property added to the class appears in the JSON only if a matching put is added here. The
     * error text is cut to its first 512 characters: a 2,000-character message comes out as 512
     * characters, and shorter ones are unchanged.
     */
    fun toJson(): JSONObject {
        // Each put returns the same JSONObject, so the chain gives back the filled object. With
        // org.json, putting a Double that is NaN or infinite throws JSONException, and the whole
        // call then fails.
        return JSONObject()
            .put("latency_samples", latencySamples)
            .put("latency_min_ms", latencyMinMS)
            .put("latency_average_ms", latencyAverageMS)
            .put("latency_max_ms", latencyMaxMS)
            .put("jitter_ms", jitterMS)
            .put("packet_loss_percent", packetLossPercent)
            .put("payload_probe_max_bytes", payloadProbeMaxBytes)
            .put("payload_probe_status", payloadProbeStatus)
            .put("configured_mtu", configuredMTU)
            .put("applied_mtu", appliedMTU)
            .put("download_bytes", downloadBytes)
            .put("download_duration_ms", downloadDurationMS)
            .put("download_mbps", downloadMbps)
            .put("download_maximum_mbps", downloadMaximumMbps)
            .put("download_stable_mbps", downloadStableMbps)
            .put("download_connections", downloadConnections)
            .put("download_saturation", downloadSaturation)
            .put("upload_bytes", uploadBytes)
            .put("upload_duration_ms", uploadDurationMS)
            .put("upload_mbps", uploadMbps)
            .put("upload_maximum_mbps", uploadMaximumMbps)
            .put("upload_stable_mbps", uploadStableMbps)
            .put("upload_connections", uploadConnections)
            .put("upload_saturation", uploadSaturation)
            .put("warmup_download_bytes", warmupDownloadBytes)
            .put("warmup_upload_bytes", warmupUploadBytes)
            .put("tunnel_rx_delta", tunnelRXDelta)
            .put("tunnel_tx_delta", tunnelTXDelta)
            .put("transport_path", transportPath)
            .put("icmp_status", icmpStatus)
            .put("icmp_path", icmpPath)
            .put("icmp_attempts", icmpAttempts)
            .put("icmp_replies", icmpReplies)
            .put("icmp_average_ms", icmpAverageMS)
            .put("icmp_tunnel_routes", icmpTunnelRoutes)
            .put("icmp_route_observations", icmpRouteObservations)
            .put("error", error.take(512))
    }
}
