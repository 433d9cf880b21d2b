/*
 * Two flags that choose which cleanup steps a teardown runs.
 */
package pro.zallatia.vpn

internal data class TeardownCleanupPolicy(
    val runProcessGlobalCleanup: Boolean,
    val retireOrphanedOwners: Boolean
)
