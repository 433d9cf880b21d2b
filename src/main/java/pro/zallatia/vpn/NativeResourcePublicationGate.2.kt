package pro.zallatia.vpn

internal fun nativeResourceCleanupDecision(
    activeOwner: NativeResourceOwner?,
    requesterOwner: NativeResourceOwner?,
    requesterMayPublish: Boolean,
    requesterServiceInstanceID: Long,
    requesterServiceStopping: Boolean,
    requesterIsCurrentService: Boolean,
): NativeResourceCleanupDecision =
    when {
        // With no active owner, only the current service that is stopping or may publish stops the
        // orphan; any other requester leaves resources for a newer start.
        activeOwner == null -> {
            if (requesterIsCurrentService && (requesterServiceStopping || requesterMayPublish)) {
                NativeResourceCleanupDecision.STOP_ORPHAN
            } else {
                NativeResourceCleanupDecision.PRESERVE_NEWER
            }
        }

        requesterOwner == activeOwner -> {
            if (requesterIsCurrentService) {
                NativeResourceCleanupDecision.STOP_ACTIVE
            } else {
                NativeResourceCleanupDecision.PRESERVE_NEWER
            }
        }

        // A different active owner is stopped only by the current service holding its own owner
        // and allowed to publish.
        requesterOwner != null && requesterMayPublish && requesterIsCurrentService ->
            NativeResourceCleanupDecision.STOP_ACTIVE

        requesterOwner == null &&
            requesterServiceStopping &&
            activeOwner.serviceInstanceID == requesterServiceInstanceID ->
            NativeResourceCleanupDecision.STOP_ACTIVE

        else -> NativeResourceCleanupDecision.PRESERVE_NEWER
    }
