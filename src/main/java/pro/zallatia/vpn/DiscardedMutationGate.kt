/*
 * Runs a mutation through the activity's update-operation coordinator under one token, and answers
 * true only when runIfCurrent gives back a non-null result.
 */
package pro.zallatia.vpn


internal class DiscardedMutationGate(
    private val activity: MainActivity,
    private val token: UpdateOperationCoordinator.Token
) : Function1<Function0<Unit>, Boolean> {
    override fun invoke(mutation: Function0<Unit>): Boolean =
        activity.updateOperations.runIfCurrent(token, DiscardedMutationRunner(mutation)) != null
}
