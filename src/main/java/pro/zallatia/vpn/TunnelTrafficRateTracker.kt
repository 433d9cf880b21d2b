/*
 * Turns successive cumulative rx/tx counter readings into download and upload megabit-per-second
 * rates. Each sample is compared against a stored baseline, and the baseline and last rate persist
 * between calls, so samples must arrive in time order. A new key, a counter that went down or a
 * time that moved backward restarts the baseline and clears the rate. Samples closer than
 * minimumIntervalNanos to the baseline return the previous rate unchanged.
 */
package pro.zallatia.vpn

class TunnelTrafficRateTracker(
	private val minimumIntervalNanos: Long = 750_000_000L,
) {
	private var baseline: Baseline? = null
	private var lastRate = TunnelTrafficRate(downloadMbps = null, uploadMbps = null)

	fun sample(active: Boolean, key: String, rx: Long, tx: Long, sampledAtNanos: Long): TunnelTrafficRate {
		if (!active || key.isBlank() || rx < 0L || tx < 0L || sampledAtNanos <= 0L) {
			reset()
			return lastRate
		}
		val previous = baseline
		if (previous == null || previous.key != key || rx < previous.rx || tx < previous.tx || sampledAtNanos < previous.atNanos) {
			baseline = Baseline(key, rx, tx, sampledAtNanos)
			lastRate = TunnelTrafficRate(downloadMbps = null, uploadMbps = null)
			return lastRate
		}
		if (sampledAtNanos == previous.atNanos) {
			if (rx != previous.rx || tx != previous.tx) {
				baseline = Baseline(key, rx, tx, sampledAtNanos)
				lastRate = TunnelTrafficRate(downloadMbps = null, uploadMbps = null)
			}
			return lastRate
		}
		val elapsedNanos = sampledAtNanos - previous.atNanos
		if (elapsedNanos < minimumIntervalNanos) return lastRate
		baseline = Baseline(key, rx, tx, sampledAtNanos)
		// Example: 1,000,000 more rx bytes over 1 s gives 1,000,000 × 8 / 1 / 1,000,000 = 8.0 Mbps
		// download.
		val seconds = elapsedNanos.toDouble() / 1_000_000_000.0
		lastRate = TunnelTrafficRate(
			downloadMbps = (rx - previous.rx) * 8.0 / seconds / 1_000_000.0,
			uploadMbps = (tx - previous.tx) * 8.0 / seconds / 1_000_000.0,
		)
		return lastRate
	}

	fun reset() {
		baseline = null
		lastRate = TunnelTrafficRate(downloadMbps = null, uploadMbps = null)
	}

	private data class Baseline(
		val key: String,
		val rx: Long,
		val tx: Long,
		val atNanos: Long,
	)
}
