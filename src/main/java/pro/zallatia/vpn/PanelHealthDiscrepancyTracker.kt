/*
 * Keeps per-target failure counts scoped to the latest work token; record is the single entry
 * point, and each call clears, increments or reports from that map under the instance lock.
 */
package pro.zallatia.vpn

import java.time.Instant

/**
 * Fifteen minutes; health checks older than this do not count.
 */
private const val PANEL_DIAGNOSTIC_HEALTH_MAX_AGE_MS = 900_000L

/**
 * Reports a discrepancy after two consecutive matching observations for the same server and
 * protocol within one work token.
 */
internal class PanelHealthDiscrepancyTracker {
    private data class Target(
        val serverID: String,
        val protocol: VpnProtocol,
    )

    private var currentWorkToken: VpnWorkToken? = null
    private val failures = mutableMapOf<Target, Int>()

    @Synchronized
    fun record(
        workToken: VpnWorkToken,
        serverID: String,
        protocol: VpnProtocol,
        panelProtocolHealthy: Boolean?,
        healthCheckedAt: String,
        failureCategory: String?,
        nowMillis: Long,
    ): PanelHealthDiscrepancy? {
        // A new token discards all counts, so streaks never carry across tokens.
        if (currentWorkToken != workToken) {
            failures.clear()
            currentWorkToken = workToken
        }

        val target = Target(serverID, protocol)
        val checkedAtMillis = runCatching { Instant.parse(healthCheckedAt).toEpochMilli() }.getOrNull()
        // Unparsable, non-positive or future timestamps give a null age, which fails the range
        // check below.
        val ageMillis = checkedAtMillis?.takeIf { it > 0L && it <= nowMillis }?.let { nowMillis - it }
        val qualifies =
            serverID.isNotBlank() &&
                protocol != VpnProtocol.AUTO &&
                failureCategory == "tunnel_traffic_validation" &&
                panelProtocolHealthy == true &&
                ageMillis in 0L..PANEL_DIAGNOSTIC_HEALTH_MAX_AGE_MS
        // Any observation that does not qualify ends this target's streak.
        if (!qualifies) {
            failures.remove(target)
            return null
        }

        val currentFailures = (failures[target] ?: 0) + 1
        failures[target] = currentFailures
        // E.g. the first qualifying call stores 1 and returns null, the second stores 2 and
        // reports, and a third reports 3.
        if (currentFailures < 2) return null
        return PanelHealthDiscrepancy(
            serverID = serverID,
            protocol = protocol,
            workToken = workToken,
            checkedAt = healthCheckedAt,
            ageSeconds = ageMillis!! / 1_000L,
            consecutiveFailures = currentFailures,
        )
    }
}
