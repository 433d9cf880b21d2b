/*
 * Deletes the APK file of an update artifact snapshot when invoked.
 */
package pro.zallatia.vpn


internal class DeleteArtifactApk(
    private val artifact: UpdateArtifactSnapshot
) : Function0<Unit> {
    override fun invoke() {
        artifact.apk.delete()
    }
}
