/*
 * Holds optional IPv4 and IPv6 addresses, both null by default.
 */
package pro.zallatia.vpn

data class ExternalIPObservations(
    val ipv4: String? = null,
    val ipv6: String? = null
) {
    /**
     * IPv4 wins when present, otherwise IPv6; null only when neither is set.
     */
    val preferred: String? get() = ipv4 ?: ipv6
}
