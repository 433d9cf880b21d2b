/*
 * Stands as a zero-argument callback that does nothing when invoked.
 */
package pro.zallatia.vpn


internal object CheckForUpdatesNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
