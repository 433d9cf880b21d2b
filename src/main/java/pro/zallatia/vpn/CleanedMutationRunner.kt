/*
 * Wraps a zero-argument mutation, so that invoking this object invokes that mutation once.
 */
package pro.zallatia.vpn


internal class CleanedMutationRunner(
    private val mutation: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        mutation()
    }
}
