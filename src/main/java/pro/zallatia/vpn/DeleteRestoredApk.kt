/*
 * Deletes the APK file of a restored persisted pending update when invoked.
 */
package pro.zallatia.vpn


internal class DeleteRestoredApk(
    private val restored: PersistedPendingUpdate
) : Function0<Unit> {
    override fun invoke() {
        restored.apk.delete()
    }
}
