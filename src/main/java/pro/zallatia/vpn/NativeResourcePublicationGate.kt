/*
 * Tracks which start of a native resource may publish it, and which owner holds the published
 * lease. Callers take a sequence token from begin and later report with complete. Only the token
 * from the latest begin can publish, and every read or write of the shared state goes through a
 * synchronized method. The cleanup function below compares the active owner with the requester to
 * decide whether a stop tears down the active resource, an orphaned one, or nothing.
 */
package pro.zallatia.vpn

internal class NativeResourcePublicationGate {
    private var latestStartSequence = 0L
    private var active: NativeResourceLease? = null

    /**
     * Because of the pre-increment, the first token gets sequence 1, so the initial 0 never
     * matches a real start.
     */
    @Synchronized
    fun begin(): NativeResourceStartToken =
        NativeResourceStartToken(sequence = ++latestStartSequence)

    // Only the most recent start may publish; older starts are superseded.
    @Synchronized
    fun complete(
        token: NativeResourceStartToken,
        owner: NativeResourceOwner,
        ownerMayPublish: Boolean
    ): NativeResourcePublicationDecision = when {
        // For example, if begin hands out 1 and then 2, completing token 1 returns
        // REJECT_PRESERVE_NEWER even if token 2 never completes.
        token.sequence != latestStartSequence ->
            NativeResourcePublicationDecision.REJECT_PRESERVE_NEWER
        !ownerMayPublish -> NativeResourcePublicationDecision.REJECT_AND_STOP_STARTED
        else -> {
            active = NativeResourceLease(token, owner)
            NativeResourcePublicationDecision.PUBLISH
        }
    }

    @Synchronized
    fun current(): NativeResourceLease? = active

    /**
     * Owners compare by data-class equality, and with no lease held this returns false.
     */
    @Synchronized
    fun clearIfOwner(owner: NativeResourceOwner): Boolean {
        if (active?.owner != owner) return false
        active = null
        return true
    }
}

internal fun nativeResourceCleanupDecision(
    activeOwner: NativeResourceOwner?,
    requesterOwner: NativeResourceOwner?,
    requesterMayPublish: Boolean,
    requesterServiceInstanceID: Long,
    requesterServiceStopping: Boolean,
    requesterIsCurrentService: Boolean,
): NativeResourceCleanupDecision =
    when {
        // When no lease is published, only the current service may stop the leftover resource, and
        // only if it is stopping or may publish.
        activeOwner == null -> {
            if (requesterIsCurrentService && (requesterServiceStopping || requesterMayPublish)) {
                NativeResourceCleanupDecision.STOP_ORPHAN
            } else {
                NativeResourceCleanupDecision.PRESERVE_NEWER
            }
        }

        // The requester owns the lease, but a service that is no longer current leaves it alone.
        requesterOwner == activeOwner -> {
            if (requesterIsCurrentService) {
                NativeResourceCleanupDecision.STOP_ACTIVE
            } else {
                NativeResourceCleanupDecision.PRESERVE_NEWER
            }
        }

        requesterOwner != null && requesterMayPublish && requesterIsCurrentService ->
            NativeResourceCleanupDecision.STOP_ACTIVE

        // An ownerless stop from the stopping service instance that holds the lease still tears it
        // down.
        requesterOwner == null &&
            requesterServiceStopping &&
            activeOwner.serviceInstanceID == requesterServiceInstanceID ->
            NativeResourceCleanupDecision.STOP_ACTIVE

        else -> NativeResourceCleanupDecision.PRESERVE_NEWER
    }
