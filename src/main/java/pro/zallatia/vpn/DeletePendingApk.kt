/*
 * Deletes the APK file held by a pending update install when invoked.
 */
package pro.zallatia.vpn


internal class DeletePendingApk(
    private val pending: MainActivity.PendingUpdateInstall
) : Function0<Unit> {
    override fun invoke() {
        pending.apk.delete()
    }
}
