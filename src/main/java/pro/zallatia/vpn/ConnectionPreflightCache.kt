/*
 * Holds at most one confirmed connection preflight, stored by confirm and returned by reuse only
 * while the identity, the serialized session and the 30-second window still match. A mismatch in
 * reuse, or an identity that cannot be confirmed in confirm, discards the entry, so a stale result
 * is not returned again. Every method is synchronized on the instance, so confirm, reuse and clear
 * never interleave.
 */
package pro.zallatia.vpn

import java.time.Instant
import org.json.JSONObject

internal class ConnectionPreflightCache {
    private var entry: Entry? = null

    @Synchronized
    fun clear() {
        entry = null
    }

    @Synchronized
    fun confirm(
        identity: ConnectionPreflightIdentity,
        response: LoginResponse,
        providerIPs: ExternalIPObservations,
        providerMeasuredAt: Long,
        confirmedAt: Long,
    ) {
        // Without a network fingerprint or an account token the entry is cleared rather than
        // stored, so reuse then returns null.
        val confirmableIdentity = identity.networkFingerprint.isNotBlank() &&
            response.raw.optString("account_token").isNotBlank()
        entry = if (!confirmableIdentity) null else Entry(
            identity = identity,
            sessionJSON = response.raw.toString(),
            confirmedAt = confirmedAt,
            providerIPs = providerIPs,
            providerMeasuredAt = providerMeasuredAt,
        )
    }

    // Returns the confirmed preflight only while identity, session and freshness all still match;
    // otherwise the cached entry is dropped.
    @Synchronized
    fun reuse(
        identity: ConnectionPreflightIdentity,
        currentSession: LoginResponse,
        nowMillis: Long,
        now: Instant,
    ): ConfirmedConnectionPreflight? {
        val current = entry ?: return null
        // A negative age, from a timestamp later than now, falls outside 0 until 30 000, so that
        // entry is dropped like an expired one.
        val age = nowMillis - current.confirmedAt
        val reusable = current.identity == identity &&
            current.sessionJSON == currentSession.raw.toString() &&
            age in 0 until CONNECTION_PREFLIGHT_FRESH_MS &&
            accessAndHealthStillFresh(currentSession, now)
        if (!reusable) {
            entry = null
            return null
        }
        return ConfirmedConnectionPreflight(
            LoginResponse.fromJson(JSONObject(current.sessionJSON)),
            current.providerIPs.takeIf {
                // Provider IPs are returned only when a preferred address exists and was measured
                // within 30 seconds; otherwise this is null while the session is still reused.
                it.preferred != null && nowMillis - current.providerMeasuredAt in 0 until
                    CONNECTION_PREFLIGHT_FRESH_MS
            },
            current.providerMeasuredAt,
            age,
        )
    }

    private fun accessAndHealthStillFresh(response: LoginResponse, now: Instant): Boolean {
        if (!response.vpnAccess) return false
        // A limited subscription needs an expiry that parses and lies strictly after now; an
        // unparseable or missing expiry counts as not fresh.
        if (!response.subscriptionUnlimited &&
            (runCatching { Instant.parse(response.subscriptionExpiresAt) }.getOrNull() == null ||
                !now.isBefore(Instant.parse(response.subscriptionExpiresAt)))
        ) return false
        // Every server with known health must have been checked within the last 15 minutes.
        return response.servers.all { server ->
            !server.healthKnown || runCatching {
                // A health timestamp that does not parse, or lies in the future, fails the whole
                // check through getOrDefault(false).
                val checkedAt = Instant.parse(server.healthCheckedAt).toEpochMilli()
                now.toEpochMilli() - checkedAt in 0 until PREFLIGHT_PANEL_HEALTH_FRESH_MS
            }.getOrDefault(false)
        }
    }

    private data class Entry(
        val identity: ConnectionPreflightIdentity,
        val sessionJSON: String,
        val confirmedAt: Long,
        val providerIPs: ExternalIPObservations,
        val providerMeasuredAt: Long,
    )
}
