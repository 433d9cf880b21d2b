/*
 * Models one plan offered to an account, parsed from a JSON object.
 */
package pro.zallatia.vpn

import org.json.JSONObject

internal data class AccountPlan(
    val id: String,
    val name: String,
    val priceMinor: Long,
    val currency: String,
) {
    companion object {
        /**
         * An absent currency key yields "RUB"; other absent keys give an empty string or 0.
         */
        fun fromJson(raw: JSONObject): AccountPlan = AccountPlan(
            id = raw.optString("id"),
            name = raw.optString("name"),
            priceMinor = raw.optLong("price_minor"),
            currency = raw.optString("currency", "RUB"),
        )
    }
}
