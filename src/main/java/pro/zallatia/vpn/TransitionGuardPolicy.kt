package pro.zallatia.vpn

/**
 * Package scope and coverage of a transition guard.
 */
internal data class TransitionGuardPolicy(
    val allowedPackages: List<String> = emptyList(),
    val disallowedPackages: List<String> = emptyList(),
    val coverage: TransitionGuardCoverage,
    val directApplicationExceptionsPreserved: Boolean,
    val directDomainExceptionsPreserved: Boolean
)
