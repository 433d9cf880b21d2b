/*
 * Represents a request exchanged between this app and its paired companion package, with field
 * validation, JSON output and strict parsing. create fills in a fresh random nonce and derives the
 * source package from the target, while parse accepts only a seven-key, version 1 object. Both run
 * validate before returning, and json runs it again before writing. Any parse failure becomes the
 * single code invalid_request.
 */
package pro.zallatia.vpn

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

import org.json.JSONObject

data class DeviceChannelRequest(
    val nonce: String,
    val account: String,
    val installationID: String,
    val publicKey: String,
    val sourcePackage: String,
    val targetPackage: String
) {
    fun validate() {
        require(lowerHex64(nonce))
        require(account.isNotBlank() && account.length <= 128 && account.none(Char::isISOControl))
        // The round trip through UUID rejects non-canonical spellings, such as uppercase hex,
        // because toString always emits lowercase.
        require(installationID.length == 36 && UUID.fromString(installationID).toString() == installationID)
        val key = Base64.getDecoder().decode(publicKey)
        // A 32-byte key re-encodes to 44 Base64 characters, the limit parse passes for
        // target_public_key, and the re-encode comparison rejects non-canonical padding.
        require(key.size == 32 && Base64.getEncoder().encodeToString(key) == publicKey && key.any { it != 0.toByte() })
        // The source and target must be each other's counterpart under oppositeChannelPackage.
        require(oppositeChannelPackage(sourcePackage) == targetPackage)
    }

    /**
     * With includeAccount set, the object has seven keys, the exact count parse requires.
     */
    fun json(includeAccount: Boolean): JSONObject {
        validate()
        return JSONObject()
            .put("version", 1)
            .put("nonce", nonce)
            .put("target_installation_id", installationID)
            .put("target_public_key", publicKey)
            .put("source_package", sourcePackage)
            .put("target_package", targetPackage)
            .apply { if (includeAccount) put("account", account) }
    }

    /**
     * Keeps the account, key and nonce out of logs and string templates.
     */
    override fun toString(): String = "DeviceChannelRequest(redacted)"

    companion object {
        /**
         * The nonce is 32 SecureRandom bytes formatted with "%02x", so 64 lowercase hex
         * characters. The account is trimmed before validate checks it.
         */
        fun create(account: String, installationID: String, publicKey: String, targetPackage: String) =
            DeviceChannelRequest(
                nonce = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) },
                account = account.trim(),
                installationID = installationID,
                publicKey = publicKey,
                sourcePackage = oppositeChannelPackage(targetPackage) ?: throw DeviceChannelException("untrusted_companion"),
                targetPackage = targetPackage
            ).also(DeviceChannelRequest::validate)

        fun parse(raw: String): DeviceChannelRequest = try {
            require(raw.length <= 8192)
            val json = JSONObject(raw)
            // opt returns the boxed value, so only an integer 1 matches, not the string "1".
            require(json.length() == 7 && json.opt("version") == 1)
            DeviceChannelRequest(
                json.strictString("nonce", 64),
                json.strictString("account", 128),
                json.strictString("target_installation_id", 36),
                json.strictString("target_public_key", 44),
                json.strictString("source_package", 64),
                json.strictString("target_package", 64)
            ).also(DeviceChannelRequest::validate)
        } catch (e: Exception) {
            // Every failure, including a require inside validate or a malformed UUID, is reported
            // with the same code.
            throw DeviceChannelException("invalid_request")
        }
    }
}
