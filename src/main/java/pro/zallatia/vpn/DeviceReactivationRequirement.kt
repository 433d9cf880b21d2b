/*
 * Holds a pending device reactivation that is saved as JSON and restored only while it is fresh.
 * fromJson rebuilds an instance, or returns null when received_at is unusable. isFresh accepts it
 * for up to a day after receipt, and withDeliveryState records a new state and restarts that
 * window.
 */
package pro.zallatia.vpn

import org.json.JSONObject

// Device reactivation state, serialised with toJson/fromJson.
data class DeviceReactivationRequirement(
    val login: String,
    val maskedEmail: String,
    val deliveryID: String,
    val deliveryState: DeviceReactivationDeliveryState,
    val retryAvailableAtEpochMs: Long,
    val receivedAtEpochMs: Long,
    val legacyResponse: Boolean
) {
    fun isFresh(nowEpochMs: Long): Boolean {
        // A zero or negative timestamp is rejected, and so is one more than five minutes ahead of
        // now.
        if (receivedAtEpochMs <= 0 || receivedAtEpochMs > nowEpochMs + MAX_CLOCK_SKEW_MS) return false
        // Ages up to 24 hours are accepted, inclusive: received at 1_000 with now at 86_401_000 is
        // exactly 86_400_000 ms old and still fresh.
        return nowEpochMs - receivedAtEpochMs <= MAX_PERSISTED_AGE_MS
    }

    fun withDeliveryState(state: DeviceReactivationDeliveryState, nowEpochMs: Long): DeviceReactivationRequirement {
        return copy(
            deliveryState = state,
            receivedAtEpochMs = nowEpochMs
        )
    }

    fun toJson(): JSONObject = JSONObject()
        .put("login", login)
        .put("masked_email", maskedEmail)
        .put("delivery_id", deliveryID)
        .put("delivery_state", deliveryState.wireValue)
        .put("retry_available_at", retryAvailableAtEpochMs)
        .put("received_at", receivedAtEpochMs)
        .put("legacy", legacyResponse)

    companion object {
        private const val MAX_CLOCK_SKEW_MS = 300_000L
        private const val MAX_PERSISTED_AGE_MS = 86_400_000L

        fun fromJson(raw: JSONObject): DeviceReactivationRequirement? {
            // Any exception becomes null, for example getLong throwing on a missing or non-numeric
            // received_at. Absent optional fields default to empty strings, 0 and false.
            return runCatching {
                DeviceReactivationRequirement(
                    login = raw.optString("login").trim().take(160),
                    maskedEmail = raw.optString("masked_email").trim().take(320),
                    deliveryID = raw.optString("delivery_id").trim().take(256),
                    deliveryState = DeviceReactivationDeliveryState.fromWire(raw.optString("delivery_state")),
                    retryAvailableAtEpochMs = raw.optLong("retry_available_at").coerceAtLeast(0),
                    receivedAtEpochMs = raw.getLong("received_at"),
                    legacyResponse = raw.optBoolean("legacy")
                )
            }.getOrNull()
        }
    }
}
