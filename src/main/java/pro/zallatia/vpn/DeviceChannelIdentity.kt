package pro.zallatia.vpn

/** Snapshot of a caller's package identity. */
data class DeviceChannelIdentity(
    val packageName: String,
    val uid: Int,
    val uidPackages: Set<String>,
    val debuggable: Boolean,
    val currentCertificates: List<String>,
)
