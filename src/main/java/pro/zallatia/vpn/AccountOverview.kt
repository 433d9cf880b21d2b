/*
 * Models an account summary parsed from a JSON object, including its device and plan lists, whose
 * elements are handed to AccountDevice.fromJson or AccountPlan.fromJson. Scalar keys fall back to
 * an empty string, false or 0 when absent. subscriptionText copies the subscription fields into a
 * LoginResponse with no servers and an empty raw object, then returns that object's formatted text
 * for the given instant.
 */
package pro.zallatia.vpn

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal data class AccountOverview(
    val name: String,
    val tariff: String,
    val subscriptionExpiresAt: String,
    val subscriptionDaysRemaining: Int,
    val subscriptionUnlimited: Boolean,
    val vpnAccess: Boolean,
    val accessStatus: String,
    val downloadBytes: Long,
    val uploadBytes: Long,
    val devices: List<AccountDevice>,
    val plans: List<AccountPlan>,
) {
    // Reuses the login response formatting for the subscription summary.
    fun subscriptionText(now: Instant = Instant.now()): String = LoginResponse(
        accountName = name,
        tariff = tariff,
        subscriptionExpiresAt = subscriptionExpiresAt,
        subscriptionDaysRemaining = subscriptionDaysRemaining,
        subscriptionUnlimited = subscriptionUnlimited,
        vpnAccess = vpnAccess,
        accessStatus = accessStatus,
        servers = emptyList(),
        automaticServerOrder = emptyList(),
        raw = JSONObject(),
    ).subscriptionText(now)

    companion object {
        fun fromJson(raw: JSONObject): AccountOverview {
            // A missing or non-array "devices" or "plans" key becomes an empty array, so the lists
            // below come out empty rather than failing.
            val devicesArray = raw.optJSONArray("devices") ?: JSONArray()
            val plansArray = raw.optJSONArray("plans") ?: JSONArray()
            // getJSONObject throws JSONException if an array element is not an object, which
            // aborts the whole parse.
            return AccountOverview(
                name = raw.optString("name"),
                tariff = raw.optString("tariff"),
                subscriptionExpiresAt = raw.optString("subscription_expires_at"),
                subscriptionDaysRemaining = raw.optInt("subscription_days_remaining"),
                subscriptionUnlimited = raw.optBoolean("subscription_unlimited"),
                vpnAccess = raw.optBoolean("vpn_access"),
                accessStatus = raw.optString("access_status"),
                downloadBytes = raw.optLong("download_bytes"),
                uploadBytes = raw.optLong("upload_bytes"),
                devices = (0 until devicesArray.length()).map { AccountDevice.fromJson(devicesArray.getJSONObject(it)) },
                plans = (0 until plansArray.length()).map { AccountPlan.fromJson(plansArray.getJSONObject(it)) },
            )
        }
    }
}
