/*
 * Models one device listed on an account and builds it from a JSON object whose keys are the
 * snake_case forms of the fields.
 */
package pro.zallatia.vpn

import org.json.JSONObject

internal data class AccountDevice(
    val id: String,
    val name: String,
    val clientType: String,
    val os: String,
    val clientVersion: String,
    val enabled: Boolean,
    val current: Boolean,
    val connected: Boolean,
    val activeProtocols: String,
    val downloadBytes: Long,
    val uploadBytes: Long,
) {
    companion object {
        /**
         * Every field uses an opt getter, so an absent key never throws: strings become empty,
         * booleans false and byte counts 0.
         */
        fun fromJson(raw: JSONObject): AccountDevice = AccountDevice(
            id = raw.optString("id"),
            name = raw.optString("name"),
            clientType = raw.optString("client_type"),
            os = raw.optString("os"),
            clientVersion = raw.optString("client_version"),
            enabled = raw.optBoolean("enabled"),
            current = raw.optBoolean("current"),
            connected = raw.optBoolean("connected"),
            activeProtocols = raw.optString("active_protocols"),
            downloadBytes = raw.optLong("download_bytes"),
            uploadBytes = raw.optLong("upload_bytes"),
        )
    }
}
