/*
 * Pairs a package name with a uid; the data class compares and hashes both.
 */
package pro.zallatia.vpn

data class DeviceChannelPeer(val packageName: String, val uid: Int)
