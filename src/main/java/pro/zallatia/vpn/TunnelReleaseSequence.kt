package pro.zallatia.vpn

/** Releases the interfaces first and stops the transport even if the follow-up step fails. */
fun releaseTunnelBeforeTransportStop(
	releaseInterfaces: () -> Int,
	afterInterfaceRelease: () -> Unit,
	stopTransport: (Int) -> List<String>,
): List<String> {
	val interfaceFd = releaseInterfaces()
	try {
		afterInterfaceRelease()
	} catch (error: Throwable) {
		// Stop the transport on the same fd before rethrowing, so a failed follow-up never leaves
		// it running.
		stopTransport(interfaceFd)
		throw error
	}
	return stopTransport(interfaceFd)
}
