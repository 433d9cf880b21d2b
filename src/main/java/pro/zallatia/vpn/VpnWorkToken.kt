/*
 * Groups three generation counters; data-class equality compares all three.
 */
package pro.zallatia.vpn

data class VpnWorkToken(
    val connectionGeneration: Long,
    val networkGeneration: Long,
    val accountGeneration: Long,
)
