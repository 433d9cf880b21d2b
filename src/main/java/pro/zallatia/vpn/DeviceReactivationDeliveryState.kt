/*
 * Maps delivery-status strings to a fixed set of states. fromWire trims and lowercases with
 * Locale.ROOT, then folds synonyms, so " Delivered " becomes SENT, "expired" becomes FAILED, and
 * any unrecognised value becomes UNKNOWN.
 */
package pro.zallatia.vpn

import java.util.Locale

/**
 * Passing any constant's wireValue to fromWire returns that same constant.
 */
enum class DeviceReactivationDeliveryState(val wireValue: String) {
    QUEUED("queued"),
    PENDING("pending"),
    SENT("sent"),
    RATE_LIMITED("rate_limited"),
    FAILED("failed"),
    UNAVAILABLE("unavailable"),
    OTHER_CANDIDATE("approved_for_other_candidate"),
    APPROVED_WAITING_CLEANUP("approved_waiting_cleanup"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String): DeviceReactivationDeliveryState {
            return when (value.trim().lowercase(Locale.ROOT)) {
                "accepted", "preparing", "sending", "pending" -> PENDING
                "queued", "already_queued" -> QUEUED
                "sent", "delivered" -> SENT
                "rate_limited", "rate-limit", "throttled" -> RATE_LIMITED
                "approved_waiting_cleanup" -> APPROVED_WAITING_CLEANUP
                "approved_for_other_candidate" -> OTHER_CANDIDATE
                "failed", "expired" -> FAILED
                "unavailable" -> UNAVAILABLE
                else -> UNKNOWN
            }
        }
    }
}
