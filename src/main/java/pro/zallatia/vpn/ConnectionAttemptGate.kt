/*
 * Numbers connection attempts with an atomic counter. next and invalidate both advance it, so any
 * number issued earlier stops being current, and isCurrent compares a candidate with the latest
 * value.
 */
package pro.zallatia.vpn

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation counter for connection attempts; only the latest generation is
 * current.
 */
internal class ConnectionAttemptGate {
    private val generation = AtomicLong()

    fun next(): Long = generation.incrementAndGet()

    fun invalidate(): Long = generation.incrementAndGet()

    fun current(): Long = generation.get()

    fun isCurrent(candidate: Long): Boolean = candidate == generation.get()
}

/**
 * Allows publishing only while the lifecycle is active, activity is desired and no stop is under
 * way, and only if all three generations in the token equal the current ones.
 */
internal fun vpnWorkMayPublish(
    token: VpnWorkToken,
    currentConnectionGeneration: Long,
    currentNetworkGeneration: Long,
    currentAccountGeneration: Long,
    lifecycleActive: Boolean,
    desiredActive: Boolean,
    stopping: Boolean
): Boolean = lifecycleActive &&
    desiredActive &&
    !stopping &&
    token.connectionGeneration == currentConnectionGeneration &&
    token.networkGeneration == currentNetworkGeneration &&
    token.accountGeneration == currentAccountGeneration
