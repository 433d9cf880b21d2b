/*
 * Carries two reconnect decisions: install a guard before release, and whether the transition is
 * protected.
 */
package pro.zallatia.vpn

internal data class TransitionReconnectPlan(
    val installGuardBeforeRelease: Boolean,
    val protectedTransition: Boolean,
)
