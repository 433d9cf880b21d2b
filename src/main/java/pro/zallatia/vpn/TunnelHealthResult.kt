package pro.zallatia.vpn

/**
 * Outcome of one health probe.
 *
 * When [observedExternalIPs] is not given, it is built from [externalIP] alone.
 */
data class TunnelHealthResult(
	val healthy: Boolean,
	val externalIP: String? = null,
	val proof: String,
	val failureCategory: String? = null,
	val observedExternalIPs: ExternalIPObservations = externalIPObservations(externalIP?.let(::listOf).orEmpty()),
)
