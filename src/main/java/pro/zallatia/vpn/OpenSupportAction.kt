/*
 * Calls the activity's openSupport when invoked.
 */
package pro.zallatia.vpn


internal class OpenSupportAction(
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.openSupport()
    }
}
