/*
 * Hands out generation tokens and reports whether work captured under a token may still publish.
 * destroy() invalidates every earlier token for good.
 */
package pro.zallatia.vpn

import java.util.concurrent.atomic.AtomicLong

internal class SettingsLifecycleGate {
    private val generation = AtomicLong(1)
    @Volatile private var active = true

    fun capture(): Long = generation.get()

    fun mayPublish(token: Long): Boolean =
        active && generation.get() == token

    fun destroy() {
        active = false
        generation.incrementAndGet()
    }
}
