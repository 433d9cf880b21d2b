/*
 * Maps an update-check JSON object onto an immutable value. fromJson reads each snake_case key
 * with the opt accessors, so absent or mistyped keys yield defaults (false, zero, empty strings)
 * rather than exceptions.
 */
package pro.zallatia.vpn

import org.json.JSONObject

data class UpdateManifest(
    val latestVersion: String,
    val available: Boolean,
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
    val releasedAt: String,
    val sizeBytes: Long,
    val sha256: String,
    val downloadURL: String,
) {
    companion object {
        /**
         * Never throws on missing fields, so a partial or empty response still produces a
         * manifest, with false flags and zero size.
         */
        fun fromJson(raw: JSONObject) = UpdateManifest(
            latestVersion = raw.optString("latest_version"),
            available = raw.optBoolean("available"),
            updateAvailable = raw.optBoolean("update_available"),
            updateRequired = raw.optBoolean("update_required"),
            releasedAt = raw.optString("released_at"),
            sizeBytes = raw.optLong("size_bytes"),
            sha256 = raw.optString("sha256"),
            downloadURL = raw.optString("download_url"),
        )
    }
}
