/*
 * Outcome of a finished test: id, client measurement, node and limits data, and node error.
 */
package pro.zallatia.vpn

import org.json.JSONObject

internal data class SpeedTestFinish(
    val testID: String,
    val client: ClientSpeedMeasurement,
    val node: JSONObject,
    val limits: JSONObject,
    val nodeError: String,
)
