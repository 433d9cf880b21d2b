package pro.zallatia.vpn

/**
 * Identifies an owner by its VPN connection and network generations.
 */
data class TransitionGuardOwner(
    val connectionGeneration: Long,
    val networkGeneration: Long
)
