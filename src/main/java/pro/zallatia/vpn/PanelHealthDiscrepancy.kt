/*
 * Holds one detected panel/client health mismatch and renders it as a single space-separated
 * key=value diagnostic line.
 */
package pro.zallatia.vpn

internal data class PanelHealthDiscrepancy(
    val serverID: String,
    val protocol: VpnProtocol,
    val workToken: VpnWorkToken,
    val checkedAt: String,
    val ageSeconds: Long,
    val consecutiveFailures: Int,
) {
    /**
     * Appends fields in a fixed order with one space between them and none at the end;
     * panel_protocol_healthy is always the literal true, and the three generations come from the
     * work token.
     */
    fun diagnosticDetail(): String =
        buildString {
            append("panel/client health discrepancy; ")
            append("server_id=").append(serverID).append(' ')
            append("protocol=").append(protocol.id).append(' ')
            append("panel_protocol_healthy=true ")
            append("health_checked_at=").append(checkedAt).append(' ')
            append("health_age_sec=").append(ageSeconds).append(' ')
            append("consecutive_validation_failures=").append(consecutiveFailures).append(' ')
            append("connection_generation=").append(workToken.connectionGeneration).append(' ')
            append("network_generation=").append(workToken.networkGeneration).append(' ')
            append("account_generation=").append(workToken.accountGeneration)
        }
}
