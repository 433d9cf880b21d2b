@file:JvmName("ZallaTiaVpnServiceKt")

package pro.zallatia.vpn

/**
 * Owner set after one instance's teardown. Example: owners {1, 2}, instance 2, current 3,
 * succeeded, not still owned, gives {1}. With current 2 and retiring, it gives {}.
 */
fun reconciledVpnResourceOwners(
    owners: Set<Long>,
    serviceInstanceID: Long,
    currentServiceInstanceID: Long,
    teardownSucceeded: Boolean,
    stillOwnedByInstance: Boolean,
    retireOrphanedOwners: Boolean
): Set<Long> = when {
    // An unproven teardown remains owned by the instance.
    !teardownSucceeded -> owners + serviceInstanceID
    // A successful teardown that still owns resources adds its id.
    stillOwnedByInstance -> owners + serviceInstanceID
    else -> {
        val withoutThisInstance = owners - serviceInstanceID
        // Retiring orphaned owners for the current instance clears every owner.
        if (retireOrphanedOwners && serviceInstanceID == currentServiceInstanceID) {
            emptySet()
        } else {
            withoutThisInstance
        }
    }
}

/**
 * Both cleanup policy flags follow whether the previous cleanup was quiescent.
 */
internal fun teardownCleanupPolicy(previousCleanupQuiescent: Boolean): TeardownCleanupPolicy =
    TeardownCleanupPolicy(previousCleanupQuiescent, previousCleanupQuiescent)
