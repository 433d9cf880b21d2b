/*
 * Allowed and disallowed string lists, both empty by default.
 */
package pro.zallatia.vpn

internal data class VpnApplicationPolicy(
    val allowed: List<String> = emptyList(),
    val disallowed: List<String> = emptyList(),
)
