package pro.zallatia.vpn

/**
 * Synchronized ownership boundary for guard publications.
 *
 * [publishCurrent] atomically selects the new resource and retires the prior
 * active resource for release by the caller.  The fallback entry point only
 * claims an empty slot.
 */
internal class TransitionGuardRegistry<T : Any> {
    private var active: TransitionGuardLease<T>? = null
    private var nextGeneration = 0L

    @Synchronized
    fun publishCurrent(
        owner: TransitionGuardOwner,
        kind: TransitionGuardResourceKind,
        resource: T,
        ownerMayPublish: Boolean,
    ): TransitionGuardPublication<T>? {
        if (!ownerMayPublish) return null
        val displaced = active
        nextGeneration += 1L
        val lease = TransitionGuardLease(
            guardGeneration = nextGeneration,
            owner = owner,
            kind = kind,
            resource = resource,
        )
        active = lease
        return TransitionGuardPublication(published = lease, displaced = displaced)
    }

    @Synchronized
    fun publishFallbackIfCurrentAndVacant(
        owner: TransitionGuardOwner,
        resource: T,
        ownerMayPublish: Boolean,
    ): TransitionGuardPublication<T>? {
        if (!ownerMayPublish || active != null) return null
        nextGeneration += 1L
        val lease = TransitionGuardLease(
            guardGeneration = nextGeneration,
            owner = owner,
            kind = TransitionGuardResourceKind.DATA_TUNNEL_FALLBACK,
            resource = resource,
        )
        active = lease
        return TransitionGuardPublication(published = lease, displaced = null)
    }

    /**
     * When the owner may still publish, clears the active lease and returns it
     * so the caller can release it; otherwise leaves the registry untouched.
     */
    @Synchronized
    fun displacedBySuccessfulDataTunnel(ownerMayPublish: Boolean): TransitionGuardLease<T>? {
        if (!ownerMayPublish) return null
        val displaced = active
        active = null
        return displaced
    }

    @Synchronized
    fun takeActive(): TransitionGuardLease<T>? {
        val displaced = active
        active = null
        return displaced
    }

    @Synchronized
    fun takeIfGeneration(generation: Long): TransitionGuardLease<T>? {
        val lease = active?.takeIf { it.guardGeneration == generation } ?: return null
        active = null
        return lease
    }

    @Synchronized
    fun takeIfOwner(owner: TransitionGuardOwner): TransitionGuardLease<T>? {
        val lease = active?.takeIf { it.owner == owner } ?: return null
        active = null
        return lease
    }

    @Synchronized
    fun current(): TransitionGuardLease<T>? = active

    @Synchronized
    fun hasActive(): Boolean = active != null
}
