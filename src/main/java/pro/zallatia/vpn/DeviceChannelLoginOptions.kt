/*
 * Adds device-channel fields to a login JSON body: the existing-device-only flag, and, for a
 * grant, its secret and nonce. The grant must first pass its own `ensureCurrent` and match the
 * account, installation id and public key. `toString` hides all of it.
 */
package pro.zallatia.vpn

import org.json.JSONObject

class DeviceChannelLoginOptions(
    val existingOnly: Boolean = false,
    val grant: DeviceChannelGrant? = null
) {
    fun applyTo(
        body: JSONObject,
        account: String,
        installationID: String,
        publicKey: String
    ) {
        if (existingOnly) body.put("existing_device_only", true)
        grant?.let {
            it.ensureCurrent()
            // The account is trimmed and compared ignoring case; `require` throws
            // IllegalArgumentException on any mismatch, before anything from the grant is written.
            require(it.request.account.equals(account.trim(), ignoreCase = true))
            // The grant must match this installation and key.
            require(
                it.request.installationID == installationID &&
                    it.request.publicKey == publicKey
            )
            body.put("device_channel_grant", it.secret)
                .put("device_channel_nonce", it.request.nonce)
        }
    }

    override fun toString(): String = "DeviceChannelLoginOptions(redacted)"
}
