package pro.zallatia.vpn

import kotlin.jvm.functions.Function0

private class DeleteArtifactApk(
    private val artifact: UpdateArtifactSnapshot
) : Function0<Unit> {
    override fun invoke() {
        // Deletes the artifact's APK file; the delete result is not returned.
        artifact.apk.delete()
    }
}
