/*
 * Holds a promo code quote for one plan, with price amounts as Long values and a redeem flag, and
 * builds it from a JSONObject through fromJson.
 */
package pro.zallatia.vpn

import org.json.JSONObject

data class PromoQuote(
    val code: String,
    val planID: String,
    val planName: String,
    val kindLabel: String,
    val bonusLabel: String,
    val originalMinor: Long,
    val discountMinor: Long,
    val totalMinor: Long,
    val currency: String,
    val canRedeemNow: Boolean,
    val message: String,
) {
    companion object {
        /**
         * Reads snake_case keys without throwing: a missing key gives an empty string, 0 or false,
         * except currency, which falls back to "RUB".
         */
        fun fromJson(raw: JSONObject): PromoQuote {
            return PromoQuote(
                code = raw.optString("code"),
                planID = raw.optString("plan_id"),
                planName = raw.optString("plan_name"),
                kindLabel = raw.optString("kind_label"),
                bonusLabel = raw.optString("bonus_label"),
                originalMinor = raw.optLong("original_minor"),
                discountMinor = raw.optLong("discount_minor"),
                totalMinor = raw.optLong("total_minor"),
                currency = raw.optString("currency", "RUB"),
                canRedeemNow = raw.optBoolean("can_redeem_now"),
                message = raw.optString("message"),
            )
        }
    }
}
