/*
 * Holds a device-channel grant bound to a request, with a secret and an expiry time. parse checks
 * a raw JSON reply against the request and checks that it is still fresh. json writes the grant
 * back out with the same seven fields.
 */
package pro.zallatia.vpn

import java.time.Instant
import org.json.JSONObject

class DeviceChannelGrant(
    val request: DeviceChannelRequest,
    val secret: String,
    val expiresAt: Instant,
) {
    fun ensureCurrent(now: Instant = Instant.now()) {
        // Valid only while the expiry is in the future but no more than 180 seconds ahead, so an
        // expiry of now plus 200 seconds is rejected too.
        if (!expiresAt.isAfter(now) || expiresAt.isAfter(now.plusSeconds(180))) {
            throw DeviceChannelException("device_channel_grant_expired")
        }
    }

    fun json(): JSONObject = JSONObject()
        .put("version", 1)
        .put("nonce", request.nonce)
        .put("grant", secret)
        .put("expires_at", expiresAt.toString())
        .put("target_installation_id", request.installationID)
        .put("target_public_key", request.publicKey)
        .put("target_package", request.targetPackage)

    /**
     * Keeps the secret out of logs and string output.
     */
    override fun toString(): String = "DeviceChannelGrant(redacted)"

    companion object {
        fun parse(raw: String, request: DeviceChannelRequest, now: Instant = Instant.now()): DeviceChannelGrant {
            try {
                require(raw.length <= 8 * 1024)
                val value = JSONObject(raw)
                // Exactly seven keys, the same ones json writes, with an integer version of 1.
                require(value.length() == 7 && value.opt("version") == 1)
                require(value.strictString("nonce", 64) == request.nonce)
                require(value.strictString("target_installation_id", 36) == request.installationID)
                require(value.strictString("target_public_key", 44) == request.publicKey)
                require(value.strictString("target_package", 64) == request.targetPackage)
                val secret = value.strictString("grant", 64).also { require(lowerHex64(it)) }
                val expiresAt = Instant.parse(value.strictString("expires_at", 64))
                return DeviceChannelGrant(request, secret, expiresAt).also { it.ensureCurrent(now) }
            } catch (e: Exception) {
                // Every failure, including a stale grant from ensureCurrent, becomes the single
                // invalid_response reason.
                throw DeviceChannelException("invalid_response")
            }
        }
    }
}
