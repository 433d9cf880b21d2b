/*
 * Asks the activity whether the tunnel recorded at speed-test start, identified by start time,
 * server and protocol, is still current.
 */
package pro.zallatia.vpn


internal class LegacySpeedTestTunnelCheck(
    private val activity: MainActivity,
    private val startedAt: Long,
    private val serverId: String,
    private val protocolId: String
) : Function0<Boolean> {
    override fun invoke(): Boolean =
        activity.speedTestTunnelIsCurrent(
            startedAt,
            serverId,
            protocolId
        )
}
