/*
 * The three tones the primary VPN action can take.
 */
package pro.zallatia.vpn

internal enum class VpnPrimaryActionTone {
    CONNECT,
    DANGER,
    INACTIVE,
}
