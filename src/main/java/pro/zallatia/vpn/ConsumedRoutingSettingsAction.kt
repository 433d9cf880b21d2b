/*
 * Works out the pending routing-settings action from the saved desired-active flag, and reconnects
 * the VPN service when that action calls for it.
 */
package pro.zallatia.vpn

// Returns whether the pending routing settings were consumed.
internal class ConsumedRoutingSettingsAction(
    private val activity: MainActivity
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // The first argument is always true here, and the flag is read from fresh connection prefs
        // on each call.
        val action = pendingRoutingSettingsAction(
            true,
            ConnectionPrefs(activity).desiredActive
        )
        // RECONNECT and CLEAR_FOR_NEXT_CONNECTION both count as consumed, and only NONE yields
        // false.
        return when (action) {
            PendingRoutingSettingsAction.RECONNECT -> {
                ZallaTiaVpnService.reconnect(activity)
                true
            }
            PendingRoutingSettingsAction.CLEAR_FOR_NEXT_CONNECTION -> true
            PendingRoutingSettingsAction.NONE -> false
        }
    }
}
