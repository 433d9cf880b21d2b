/*
 * Function object that calls cancel on the speed-test phase connections when invoked.
 */
package pro.zallatia.vpn

internal class CancelPhaseConnections(
    private val connections: SpeedTestPhaseConnections
) : () -> Unit {
    override fun invoke() {
        connections.cancel()
    }
}
