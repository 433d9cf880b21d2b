/*
 * Deletes the artifact's APK through the coordinator under one token, and returns true when
 * runIfCurrent gives back a non-null result.
 */
package pro.zallatia.vpn


internal class MutationAllowedCheck(
    private val activity: MainActivity,
    private val token: UpdateOperationCoordinator.Token,
    private val artifact: UpdateArtifactSnapshot
) : Function0<Boolean> {
    override fun invoke(): Boolean =
        activity.updateOperations.runIfCurrent(token, DeleteArtifactApk(artifact)) != null
}
