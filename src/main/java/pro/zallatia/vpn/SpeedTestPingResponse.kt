/*
 * Status, test ID and close flag parsed from one latency-ping response.
 */
package pro.zallatia.vpn

internal data class SpeedTestPingResponse(
    val statusCode: Int,
    val testID: String,
    val connectionClose: Boolean,
)
