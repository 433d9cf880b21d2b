package pro.zallatia.vpn

/**
 * A resource leased by a transition-guard generation.
 */
internal data class TransitionGuardLease<out T>(
    val guardGeneration: Long,
    val owner: TransitionGuardOwner,
    val kind: TransitionGuardResourceKind,
    val resource: T
)
