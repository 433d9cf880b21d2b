/*
 * Decides whether the companion package is installed and trusted, and locates its channel service.
 * verified loads signing data for this app and the companion and reduces each to an identity via
 * verifiedIdentity. It then hands both, with the optional calling UID, to
 * verifyDeviceChannelIdentities and returns the companion's package and UID. service takes that
 * peer and checks that its channel service is exported, enabled and guarded by the companion's
 * link permission.
 */
package pro.zallatia.vpn

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import java.security.MessageDigest

object DeviceChannelTrust {
    /**
     * Yields false when this package has no counterpart or the counterpart is not installed.
     */
    fun installed(context: Context) = oppositeChannelPackage(context.packageName)?.let {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    } ?: false

    fun verified(context: Context, callingUID: Int? = null): DeviceChannelPeer {
        return try {
            val peerPackage = oppositeChannelPackage(context.packageName) ?: throw SecurityException()
            val pm = context.packageManager
            val ownInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val peerInfo = pm.getPackageInfo(peerPackage, PackageManager.GET_SIGNING_CERTIFICATES)
            val own = verifiedIdentity(pm, ownInfo)
            val peer = verifiedIdentity(pm, peerInfo)
            // Any failure here, including a missing package or a failed require, becomes
            // untrusted_companion.
            verifyDeviceChannelIdentities(own, peer, callingUID)
            DeviceChannelPeer(peerPackage, peer.uid)
        } catch (e: Exception) {
            throw DeviceChannelException("untrusted_companion")
        }
    }

    private fun verifiedIdentity(
        pm: PackageManager,
        info: PackageInfo
    ): DeviceChannelIdentity {
        val application = info.applicationInfo ?: throw SecurityException()
        val signing = info.signingInfo ?: throw SecurityException()
        // Rotated or multi-signer setups are refused, so exactly one certificate feeds the digest.
        require(!signing.hasMultipleSigners())
        val signatures = signing.apkContentsSigners
        require(signatures != null && signatures.size == 1)
        // Produces 64 lowercase hex characters, the same format used for the request nonce.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(signatures[0].toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        return DeviceChannelIdentity(
            info.packageName,
            application.uid,
            pm.getPackagesForUid(application.uid)?.toSet().orEmpty(),
            application.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
            listOf(digest)
        )
    }

    fun service(context: Context, peer: DeviceChannelPeer): ComponentName {
        val component = ComponentName(peer.packageName, CHANNEL_SERVICE_CLASS)
        val info = try {
            context.packageManager.getServiceInfo(component, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing service is reported apart from trust failures, as upgrade_required.
            throw DeviceChannelException("upgrade_required")
        }
        // For a peer "a.b", the required permission is "a.b.permission.DEVICE_CHANNEL_LINK".
        if (!info.exported || !info.enabled ||
            info.permission != "${peer.packageName}.permission.DEVICE_CHANNEL_LINK"
        ) throw DeviceChannelException("untrusted_companion")
        return component
    }
}
