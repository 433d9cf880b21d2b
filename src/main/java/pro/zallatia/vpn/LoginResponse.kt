/*
 * Turns a login JSON reply into an immutable account record and renders its subscription state as
 * a Russian status line. fromJson builds each server with ServerConfig.fromJson, cleans the
 * automatic server order, and works out vpnAccess when the reply omits it. subscriptionText then
 * shows an access-status message, an unlimited line, or a day countdown taken from the expiry
 * instant.
 */
package pro.zallatia.vpn

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

data class LoginResponse(
    val accountName: String,
    val tariff: String,
    val subscriptionExpiresAt: String,
    val subscriptionDaysRemaining: Int,
    val subscriptionUnlimited: Boolean,
    val vpnAccess: Boolean,
    val accessStatus: String,
    val servers: List<ServerConfig>,
    val automaticServerOrder: List<String>,
    val raw: JSONObject,
) {
    fun subscriptionText(now: Instant = Instant.now()): String {
        if (!vpnAccess) {
            // Any status other than the two listed, including an empty one, gets the
            // not-subscribed message.
            return when (accessStatus) {
                "traffic_limit_reached" -> "Лимит трафика исчерпан"
                "subscription_expired" -> "Подписка закончилась"
                else -> "Подписка не оформлена"
            }
        }
        val tariffText = tariff.ifBlank { "Не назначен" }
        if (subscriptionUnlimited) return "Тариф: $tariffText · без ограничения"
        // A negative day count from the server is clamped to zero.
        val days = subscriptionDaysRemaining.coerceAtLeast(0)
        // Only a parse failure falls back to the server-provided day count
        val remainingDaysAndDate = runCatching { Instant.parse(subscriptionExpiresAt) }.getOrNull()?.let { expiresAt ->
            val remainingDays = ceil(Duration.between(now, expiresAt).seconds / 86_400.0)
                .toInt()
                .coerceAtLeast(0)
            // Partial days round up, so 36 hours left is 1.5 days and shows as 2. An expiry
            // already past gives a negative count, which is clamped to 0. The date is formatted in
            // the device's time zone.
            val date = DateTimeFormatter
                .ofPattern("dd.MM.yyyy")
                .withZone(ZoneId.systemDefault())
                .format(expiresAt)
            remainingDays to date
        } ?: (days to "")

        // The fallback pair carries an empty date, so the suffix is dropped and only the count is
        // shown.
        val dateSuffix = if (remainingDaysAndDate.second.isBlank()) "" else " · до ${remainingDaysAndDate.second}"
        return "Тариф: $tariffText · осталось ${remainingDaysAndDate.first} ${russianDays(remainingDaysAndDate.first)}$dateSuffix"
    }

    companion object {
        fun fromJson(raw: JSONObject): LoginResponse {
            // A missing array becomes empty, but an element that is not an object makes
            // getJSONObject throw.
            val serverArray = raw.optJSONArray("servers") ?: JSONArray()
            val servers = (0 until serverArray.length()).map { index ->
                ServerConfig.fromJson(serverArray.getJSONObject(index))
            }
            val orderArray = raw.optJSONArray("automatic_server_order") ?: JSONArray()
            // Entries are trimmed and blank ones dropped. optString turns non-string values into
            // text, so 5 becomes "5".
            val order = (0 until orderArray.length()).mapNotNull { index ->
                orderArray.optString(index)
                    .trim()
                    .takeIf { it.isNotBlank() }
            }
            // A missing vpn_access means access whenever at least one server came back. Other
            // missing keys default to an empty string, 0 or false.
            return LoginResponse(
                accountName = raw.optString("name"),
                tariff = raw.optString("tariff"),
                subscriptionExpiresAt = raw.optString("subscription_expires_at"),
                subscriptionDaysRemaining = raw.optInt("subscription_days_remaining"),
                subscriptionUnlimited = raw.optBoolean("subscription_unlimited"),
                vpnAccess = if (raw.has("vpn_access")) raw.optBoolean("vpn_access") else servers.isNotEmpty(),
                accessStatus = raw.optString("access_status"),
                servers = servers,
                automaticServerOrder = order,
                raw = raw,
            )
        }
    }
}
