/*
 * Provides a zero-argument callback whose invocation has no effect.
 */
package pro.zallatia.vpn


internal object ClearPendingUpdateInstallNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
