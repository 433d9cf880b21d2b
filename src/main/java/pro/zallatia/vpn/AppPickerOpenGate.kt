/*
 * Guards picker opening with an atomic flag, so only one tryOpen succeeds until close is called.
 * Also holds pure checks for whether a pending request still matches the current settings and
 * whether the picker button is enabled.
 */
package pro.zallatia.vpn

import java.util.concurrent.atomic.AtomicBoolean

internal class AppPickerOpenGate {
    private val active = AtomicBoolean(false)

    fun tryOpen(): Boolean = active.compareAndSet(false, true)

    fun close() {
        active.set(false)
    }
}

/**
 * A null requested mode, as left by clearActiveRequest, is never valid.
 */
internal fun appPickerRequestStillValid(
    splitTunnelingEnabled: Boolean,
    currentRoutingMode: String,
    requestedRoutingMode: String?
): Boolean = splitTunnelingEnabled && requestedRoutingMode != null && currentRoutingMode == requestedRoutingMode

internal fun appPickerButtonEnabled(
    splitTunnelingEnabled: Boolean,
    pickerActive: Boolean
): Boolean = splitTunnelingEnabled && !pickerActive
