/*
 * Names four routing strategies, from applications only to an empty service.
 */
package pro.zallatia.vpn

internal enum class OnlySelectedRoutingStrategy {
    APPLICATIONS_ONLY,
    DOMAINS_ONLY,
    MIXED_FULL_VPN_FAIL_CLOSED,
    EMPTY_SERVICE_ONLY,
}
