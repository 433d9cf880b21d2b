/*
 * Keeps the manual and preset rule layers as two separate values.
 */
package pro.zallatia.vpn

internal data class RoutingRuleLayers(
    val manual: RoutingRuleLayer,
    val preset: RoutingRuleLayer
)
