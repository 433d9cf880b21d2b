package pro.zallatia.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// Process‑local владелец хранит один выбранный handle родной сети. Выбор сети и запись
// snapshot выполняются в одном теле synchronized(lock), иначе параллельные вызовы могут
// сохранить разные значения.
object StablePhysicalNetworkSelection {
    /**
     * Guards selectedHandle; ranking runs outside the lock, but reading and writing the stored
     * handle happen inside it.
     */
    private val lock = Any()
    private var selectedHandle: Long? = null

    fun current(context: Context, avoid: Network? = null): Network? {
        // Without a ConnectivityManager this returns null and leaves the stored handle unchanged.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return null
        val activeNetwork = connectivity.activeNetwork
        // Weights are 8/4/2/1, so the active network outranks any other (max 4+2+1=7). Active
        // validated Wi‑Fi scores 15; non‑active validated cellular scores 7.
        val candidates = connectivity.allNetworks
            .mapNotNull { network ->
                connectivity.getNetworkCapabilities(network)?.let { network to it }
            }
            .filter { (_, capabilities) ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
            // Приоритет: активная сеть, затем validated, not suspended и физический транспорт.
            .sortedByDescending { (network, capabilities) ->
                (if (network == activeNetwork) 8 else 0) +
                    (if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 4 else 0) +
                    (if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) 2 else 0) +
                    (
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        ) 1 else 0
                        )
            }
        // Maps the chosen handle back to its Network object.
        val candidateByHandle = candidates.associate { (network, _) -> network.networkHandle to network }
        // An active network that is itself a VPN counts as no active network, so no VPN handle is
        // passed as active.
        val effectiveActiveNetwork = activeNetwork?.takeUnless { active ->
            val capabilities = connectivity.getNetworkCapabilities(active)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        return synchronized(lock) {
            val selectedNetworkHandle = stableCarrierHandle(
                currentHandle = selectedHandle,
                candidateHandles = candidates.map { (network, _) -> network.networkHandle },
                excludedHandle = avoid?.networkHandle,
                activeHandle = effectiveActiveNetwork?.networkHandle,
            )
            // The stored handle is overwritten even with null. The result is null when the handle
            // is not among this call's candidates.
            selectedHandle = selectedNetworkHandle
            selectedNetworkHandle?.let(candidateByHandle::get)
        }
    }

    fun update(network: Network?) {
        // Overrides the stored choice for the next current() call; null clears it.
        synchronized(lock) { selectedHandle = network?.networkHandle }
    }
}
