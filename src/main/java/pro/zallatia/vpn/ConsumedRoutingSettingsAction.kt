package pro.zallatia.vpn

import kotlin.jvm.internal.Ref

// Returns whether the pending routing settings were consumed.
internal class ConsumedRoutingSettingsAction(
    private val action: Ref.ObjectRef<PendingRoutingSettingsAction>,
    private val activity: MainActivity
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // Written into the shared ref so the caller can read which decision this call acted on.
        action.element = pendingRoutingSettingsAction(
            true,
            ConnectionPrefs(activity).desiredActive
        )
        // Only NONE reports the settings as not consumed.
        return when (action.element) {
            PendingRoutingSettingsAction.RECONNECT -> {
                ZallaTiaVpnService.reconnect(activity)
                true
            }
            PendingRoutingSettingsAction.CLEAR_FOR_NEXT_CONNECTION -> true
            PendingRoutingSettingsAction.NONE -> false
        }
    }
}
