/*
 * Identifies a native-resource owner by service instance ID and work token.
 */
package pro.zallatia.vpn

internal data class NativeResourceOwner(
    val serviceInstanceID: Long,
    val workToken: VpnWorkToken
)
