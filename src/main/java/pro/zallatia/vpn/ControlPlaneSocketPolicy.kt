/*
 * Builds socket factories for control-plane traffic that can bypass the VPN and be pinned to a
 * given Network. A running VpnService registers itself. Each new socket is then protected through
 * that service so its traffic stays outside the tunnel, and is bound to the given network when one
 * is passed. With no service registered, protection is skipped and sockets are created normally.
 */
package pro.zallatia.vpn

import android.net.Network
import android.net.VpnService
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

internal object ControlPlaneSocketPolicy {
    /**
     * Held weakly so a registration does not keep a destroyed service alive, and volatile so
     * sockets made on other threads see the latest registration.
     */
    @Volatile private var service: WeakReference<VpnService?> = WeakReference(null)

    fun register(value: VpnService) { service = WeakReference(value) }
    /**
     * Only the registered service can clear the slot, so a late unregister from an older service
     * leaves a newer registration in place.
     */
    fun unregister(value: VpnService) { if (service.get() === value) service = WeakReference(null) }

    fun socketFactory(network: Network?, protectFromVpn: Boolean = true): SocketFactory {
        // Binding to a physical Network while leaving the socket routable through the VPN is
        // rejected as a contradictory request.
        require(protectFromVpn || network == null) {
            "A VPN-routed socket cannot also bind a physical Network"
        }
        return object : SocketFactory() {
            private fun newSocket(): Socket {
                val socket = Socket()
                val active = service.get()
                if (protectFromVpn && active != null && !active.protect(socket)) {
                    socket.close()
                    throw IOException("Android refused to protect the control-plane socket from the VPN")
                }
                try {
                    // Closing on any failure keeps a half-prepared socket from leaking before the
                    // error is rethrown.
                    network?.bindSocket(socket)
                    return socket
                } catch (failure: Throwable) {
                    socket.close()
                    throw failure
                }
            }

            private fun connected(remote: InetSocketAddress, local: InetSocketAddress? = null): Socket {
                val socket = newSocket()
                // A local address is bound before connect, as a Socket requires.
                local?.let(socket::bind)
                socket.connect(remote)
                return socket
            }

            override fun createSocket(): Socket = newSocket()
            override fun createSocket(host: String, port: Int): Socket =
                connected(InetSocketAddress(host, port))
            override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
                connected(InetSocketAddress(host, port), InetSocketAddress(localHost, localPort))
            override fun createSocket(host: InetAddress, port: Int): Socket =
                connected(InetSocketAddress(host, port))
            override fun createSocket(
                host: InetAddress,
                port: Int,
                localHost: InetAddress,
                localPort: Int,
            ): Socket = connected(InetSocketAddress(host, port), InetSocketAddress(localHost, localPort))
        }
    }
}
