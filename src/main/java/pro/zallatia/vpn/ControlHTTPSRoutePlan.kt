/*
 * Bundles a control HTTPS route with its address-caching and network-binding flags.
 */
package pro.zallatia.vpn

internal data class ControlHTTPSRoutePlan(
    val useCachedAddress: Boolean,
    val bindPhysicalNetwork: Boolean,
    val route: ControlHTTPSRoute,
)
