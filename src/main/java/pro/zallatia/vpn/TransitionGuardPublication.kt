/*
 * Holds a newly published guard lease and the lease it displaced, if any.
 */
package pro.zallatia.vpn

internal data class TransitionGuardPublication<T>(
    val published: TransitionGuardLease<T>,
    val displaced: TransitionGuardLease<T>?,
)
