/*
 * Bundles a login response with provider IP observations, their measurement time and age.
 */
package pro.zallatia.vpn

internal data class ConfirmedConnectionPreflight(
    val response: LoginResponse,
    val providerIPs: ExternalIPObservations?,
    val providerMeasuredAt: Long,
    val ageMillis: Long
)
