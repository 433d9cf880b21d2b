/*
 * The three coverage levels a transition guard can have.
 */
package pro.zallatia.vpn

internal enum class TransitionGuardCoverage {
    FULL_FAIL_CLOSED,

    APPLICATION_SCOPED_EXACT,

    APPLICATION_SCOPED_DOMAIN_FAIL_CLOSED
}
