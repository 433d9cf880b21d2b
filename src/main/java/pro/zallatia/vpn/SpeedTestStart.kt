package pro.zallatia.vpn

/**
 * What the panel returns when a speed test starts: the test id, the node's data URL, the SHA-256
 * pin of the node certificate and the one-time node access key (all validated by
 * parseSpeedTestStart).
 */
internal data class SpeedTestStart(
    val testID: String,
    val dataURL: String,
    val certificateSHA256: String,
    val accessToken: String,
) {
    /** The access key is a secret, so printing or logging a start never shows it. */
    override fun toString(): String = "SpeedTestStart(testID=$testID, dataURL=$dataURL)"
}
