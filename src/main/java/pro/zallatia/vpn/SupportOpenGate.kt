package pro.zallatia.vpn

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One caller at a time: tryStart succeeds only after finish, which each successful starter must
 * call.
 */
class SupportOpenGate {
    private val inFlight = AtomicBoolean(false)
    fun tryStart(): Boolean = inFlight.compareAndSet(false, true)
    fun finish() { inFlight.set(false) }
}
