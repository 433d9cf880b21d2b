package pro.zallatia.vpn

import java.util.concurrent.atomic.AtomicBoolean

internal class AppPickerOpenGate {
    private val active = AtomicBoolean(false)

    /**
     * Only one caller succeeds until close() releases the gate again.
     */
    fun tryOpen(): Boolean = active.compareAndSet(false, true)

    fun close() {
        active.set(false)
    }
}
