package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Remembers the address that last answered for a control-plane host, so a later request can
 * connect to it when the resolver fails, and keeps the addresses that failed out of the next try.
 * Lookups use the system resolver of the chosen network; no other resolver is used.
 */
internal object ResilientDns {
    private const val PREFS = "resilient_dns"
    private val lock = Any()
    // Addresses that failed, per host, for this process only; an address that answers again leaves
    // the set.
    private val rejected = HashMap<String, MutableSet<String>>()

    fun rememberAddress(context: Context, host: String, address: InetAddress?) {
        val key = hostKey(host)
        val value = address?.hostAddress ?: return
        if (key.isEmpty() || validatedIpLiteral(key) != null) return
        synchronized(lock) {
            rejected[key]?.remove(value)
            prefs(context).edit().putString(key, value).apply()
        }
    }

    fun forgetAddress(context: Context, host: String, address: InetAddress?) {
        val key = hostKey(host)
        val value = address?.hostAddress ?: return
        synchronized(lock) {
            rejected.getOrPut(key) { mutableSetOf() }.add(value)
            val prefs = prefs(context)
            // Only this address is dropped; one remembered meanwhile by another request stays.
            if (prefs.getString(key, null) == value) prefs.edit().remove(key).apply()
        }
    }

    /**
     * The address to connect to, or null to connect by name. With [useCachedAddress] the
     * remembered address comes first. A bound [network] resolves the host on that network; without
     * one, the host is resolved here only when [retryRejectedAddress] asks for an address other
     * than those that failed.
     */
    fun reachableAddress(
        context: Context,
        network: Network?,
        host: String,
        useCachedAddress: Boolean,
        retryRejectedAddress: Boolean,
    ): InetAddress? {
        val key = hostKey(host)
        // An IP literal is connected as written.
        if (key.isEmpty() || validatedIpLiteral(key) != null) return null
        val avoided = if (retryRejectedAddress) synchronized(lock) { rejected[key].orEmpty().toSet() } else emptySet()
        if (useCachedAddress) {
            val remembered = synchronized(lock) { prefs(context).getString(key, null) }
            remembered?.takeIf { it !in avoided }?.let(::validatedIpLiteral)?.let { literal ->
                return InetAddress.getByName(literal)
            }
        }
        if (network == null && !retryRejectedAddress) return null
        val resolved = try {
            network?.getAllByName(key) ?: InetAddress.getAllByName(key)
        } catch (_: UnknownHostException) {
            // The lookup by name then reports the failure in the usual way.
            return null
        }
        return ipv4First(resolved.toList()).firstOrNull { it.hostAddress !in avoided }
    }

    /**
     * TLS sockets whose SNI is always [host], also when the connection goes to an IP literal. The
     * underlying sockets come from ControlPlaneSocketPolicy, so they are bound to [network] and
     * protected from the VPN as asked.
     */
    fun sniSocketFactory(host: String, network: Network?, protectFromVpn: Boolean): SSLSocketFactory {
        val plain = ControlPlaneSocketPolicy.socketFactory(network, protectFromVpn)
        val tls = HttpsURLConnection.getDefaultSSLSocketFactory()
        return object : SSLSocketFactory() {
            override fun getDefaultCipherSuites(): Array<String> = tls.defaultCipherSuites
            override fun getSupportedCipherSuites(): Array<String> = tls.supportedCipherSuites

            // Unconnected: the connection connects it, then layers TLS through the method below.
            override fun createSocket(): Socket = plain.createSocket()

            override fun createSocket(socket: Socket, ignoredHost: String?, port: Int, autoClose: Boolean): Socket =
                tls.createSocket(socket, host, port, autoClose)

            override fun createSocket(target: String, port: Int): Socket =
                tls.createSocket(plain.createSocket(target, port), host, port, true)

            override fun createSocket(target: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
                tls.createSocket(plain.createSocket(target, port, localHost, localPort), host, port, true)

            override fun createSocket(target: InetAddress, port: Int): Socket =
                tls.createSocket(plain.createSocket(target, port), host, port, true)

            override fun createSocket(target: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
                tls.createSocket(plain.createSocket(target, port, localAddress, localPort), host, port, true)
        }
    }

    // A trailing root dot and IPv6 brackets are dropped; case is ignored.
    private fun hostKey(host: String): String =
        host.trim().trimEnd('.').removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
