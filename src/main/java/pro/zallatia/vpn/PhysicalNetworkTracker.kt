/*
 * Tracks the device's internet-capable non-VPN networks and keeps one of them selected, reporting
 * changes to a listener. Two ConnectivityManager callbacks and the seeding in start fill a
 * capabilities map and a link-properties map under one lock, and record which physical network the
 * system default is. Every change ends in reselect, which ranks snapshots of those networks and
 * notifies the listener only when the chosen snapshot's fingerprint changes. All entry points do
 * nothing until start runs, and stop clears everything and publishes null to
 * StablePhysicalNetworkSelection.
 */
package pro.zallatia.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal class PhysicalNetworkTracker(
    context: Context,
    private val onSelectedChanged: (
        old: PhysicalNetworkSnapshot?,
        current: PhysicalNetworkSnapshot?,
    ) -> Unit,
) {
    /**
     * May be null, in which case start and stop return at once and the tracker never selects
     * anything.
     */
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val lock = Any()
    /**
     * Linked maps keep insertion order, and sortedWith is stable, so snapshots with equal scores
     * stay in the order their networks were first stored.
     */
    private val capabilities = linkedMapOf<Network, NetworkCapabilities>()
    /**
     * A network yields a snapshot only once it has an entry in both maps.
     */
    private val links = linkedMapOf<Network, LinkProperties>()
    /**
     * Set only from a system default that has internet and is not a VPN; a VPN default leaves the
     * last physical value in place.
     */
    @Volatile
    private var defaultPhysicalNetwork: Network? = null
    @Volatile private var selected: PhysicalNetworkSnapshot? = null
    @Volatile private var started = false

    /**
     * Registered with a request for internet and not-VPN, so it feeds the maps with physical
     * networks.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Events arriving after stop are ignored so the cleared maps are not refilled.
            if (!started) return
            // onAvailable carries no data, so update queries the manager for it.
            update(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            if (!started) return
            synchronized(lock) { capabilities[network] = networkCapabilities }
            reselect()
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) {
            if (!started) return
            synchronized(lock) { links[network] = linkProperties }
            reselect()
        }

        override fun onLost(network: Network) {
            if (!started) return
            synchronized(lock) {
                capabilities.remove(network)
                links.remove(network)
            }
            reselect()
        }
    }

    /**
     * Follows the system default network, which may be the VPN itself; only a non-VPN internet
     * default is adopted.
     */
    private val defaultCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!started) return
            updateDefault(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            if (!started) return
            if (
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                defaultPhysicalNetwork = network
                reselect()
            }
        }

        override fun onLost(network: Network) {
            if (!started) return
            // Losing some other network keeps the pointer but still reselects.
            if (defaultPhysicalNetwork == network) defaultPhysicalNetwork = null
            reselect()
        }
    }

    fun start() {
        if (started || manager == null) return
        // Set before seeding because update, updateDefault and reselect all return early while it
        // is false.
        started = true
        synchronized(lock) {
            @Suppress("DEPRECATION")
            for (network in manager.allNetworks) {
                manager.getNetworkCapabilities(network)?.let { capabilities[network] = it }
                manager.getLinkProperties(network)?.let { links[network] = it }
            }
        }
        // activeNetwork can be the VPN; updateDefault then stores its data but does not adopt it
        // as the default.
        manager.activeNetwork?.let(::updateDefault)
        reselect()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        manager.registerNetworkCallback(request, callback)
        manager.registerDefaultNetworkCallback(defaultCallback)
    }

    fun stop() {
        if (!started || manager == null) return
        // Cleared first so callbacks still in flight return early.
        started = false
        // A failing unregister is swallowed so the state below is still cleared.
        runCatching { manager.unregisterNetworkCallback(callback) }
        runCatching { manager.unregisterNetworkCallback(defaultCallback) }
        synchronized(lock) {
            capabilities.clear()
            links.clear()
            // The listener is not told of this change; only StablePhysicalNetworkSelection learns
            // of it below.
            selected = null
            defaultPhysicalNetwork = null
        }
        StablePhysicalNetworkSelection.update(null)
    }

    /**
     * With avoid null and nothing selected, the check below is false, so the top-ranked snapshot
     * is returned; when the selection is the avoided network, the best other snapshot or null is
     * returned.
     */
    fun current(avoid: Network? = null): PhysicalNetworkSnapshot? {
        val selected = selected
        // The current selection is returned as is unless it is the network to avoid.
        if (selected?.network != avoid) return selected
        return snapshots().firstOrNull { it.network != avoid }
    }

    private fun update(network: Network) {
        if (!started) return
        val nextCapabilities = manager?.getNetworkCapabilities(network)
        val nextLinks = manager?.getLinkProperties(network)
        synchronized(lock) {
            nextCapabilities?.let { capabilities[network] = it }
            nextLinks?.let { links[network] = it }
        }
        reselect()
    }

    private fun updateDefault(network: Network) {
        if (!started) return
        // No capabilities means the network is gone, so nothing is recorded.
        val capabilities = manager?.getNetworkCapabilities(network) ?: return
        val linkProperties = manager.getLinkProperties(network)
        synchronized(lock) {
            this.capabilities[network] = capabilities
            linkProperties?.let { this.links[network] = it }
        }
        if (
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) {
            defaultPhysicalNetwork = network
            reselect()
        }
    }

    private fun snapshots(): List<PhysicalNetworkSnapshot> {
        // If this falls back to a VPN active network, no snapshot matches and none gets the
        // preferred bonus.
        val preferredNetwork = defaultPhysicalNetwork ?: manager?.activeNetwork
        return synchronized(lock) {
            capabilities.mapNotNull { (network, caps) ->
                val link = links[network] ?: return@mapNotNull null
                if (
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    PhysicalNetworkSnapshot(network, caps, link)
                } else {
                    null
                }
            }.sortedWith(
                // Highest score first: preferred network, then validated, not suspended, common transport.
                compareBy<PhysicalNetworkSnapshot> {
                    (if (it.network == preferredNetwork) 8 else 0) +
                        (if (it.validated) 4 else 0) +
                        (if (!it.suspended) 2 else 0) +
                        (
                            if (
                                it.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                it.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                it.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            ) {
                                1
                            } else {
                                0
                            }
                            )
                }.reversed(),
            )
        }
    }

    private fun reselect() {
        if (!started) return
        val old = selected
        val best = snapshots()
        // Keeps the default physical network if it is still a snapshot, otherwise a snapshot with
        // the previous carrierHandle, otherwise the top-ranked one.
        val current =
            defaultPhysicalNetwork
                ?.let { preferredNetwork -> best.firstOrNull { it.network == preferredNetwork } }
                ?: old?.let { previous ->
                    best.firstOrNull { it.carrierHandle == previous.carrierHandle }
                }
                ?: best.firstOrNull()
        // Published on every reselect, even when the selection is unchanged.
        StablePhysicalNetworkSelection.update(current?.network)
        // Snapshots with equal fingerprints count as unchanged, so the old snapshot object stays
        // selected; started is checked again because stop may run meanwhile.
        if (old?.fingerprint != current?.fingerprint && started) {
            selected = current
            if (started) onSelectedChanged(old, current)
        }
    }
}
