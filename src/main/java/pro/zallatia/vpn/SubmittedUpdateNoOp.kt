/*
 * Serves as a zero-argument callback that performs no work.
 */
package pro.zallatia.vpn


internal object SubmittedUpdateNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
