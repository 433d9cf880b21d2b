/*
 * Holds one VPN server's settings, parsed from a JSON object, for the AmneziaWG, Reality and
 * Hysteria2 protocols, along with health data reported for the server. fromJson reads each key
 * through org.json's opt getters, so a missing key becomes an empty string, 0, false or a fixed
 * default instead of an error. The has* checks decide whether a protocol's required fields are
 * present. supports, reportedHealth and endpointFor branch on VpnProtocol and never map AUTO to a
 * concrete protocol's data. configuredMTU hands the MTU fields to configuredTunnelMTU.
 */
package pro.zallatia.vpn

import org.json.JSONObject

/**
 * The last five parameters have defaults, so callers may omit them: mtu defaults to
 * LEGACY_DEFAULT_TUNNEL_MTU, while realityMTU and hysteria2MTU default to 0.
 */
data class ServerConfig(
    val raw: JSONObject,
    val name: String,
    val serverId: String,
    val serverName: String,
    val allowedIps: String,
    val dns: String,
    val preferredProtocol: String,
    val amneziaWGEndpoint: String,
    val amneziaWGAddress: String,
    val amneziaWGServerPublicKey: String,
    val amneziaWGMTU: Int,
    val amneziaWGJunkCount: Int,
    val amneziaWGJunkMin: Int,
    val amneziaWGJunkMax: Int,
    val amneziaWGS1: Int,
    val amneziaWGS2: Int,
    val amneziaWGS3: Int,
    val amneziaWGS4: Int,
    val amneziaWGH1: String,
    val amneziaWGH2: String,
    val amneziaWGH3: String,
    val amneziaWGH4: String,
    val amneziaWGI: List<String>,
    val realityEndpoint: String,
    val realityUUID: String,
    val realityPublicKey: String,
    val realityShortID: String,
    val realityServerName: String,
    val realityBridgePort: Int,
    val hysteriaEndpoint: String,
    val hysteriaAuth: String,
    val hysteriaServerName: String,
    val hysteriaCertificateSHA256: String,
    val hysteriaSalamanderPassword: String,
    val healthKnown: Boolean,
    val healthReachable: Boolean,
    val healthAmneziaWGOk: Boolean,
    val healthRealityOk: Boolean,
    val healthHysteriaOk: Boolean,
    val healthState: String = "",
    val healthCheckedAt: String = "",
    val mtu: Int = LEGACY_DEFAULT_TUNNEL_MTU,
    val realityMTU: Int = 0,
    val hysteria2MTU: Int = 0
) {
    /**
     * Falls back from serverName to name to a fixed label, and ifBlank treats whitespace-only text
     * as empty: serverName "  " with name "nl-1" gives "nl-1".
     */
    val displayName: String
        get() = serverName.ifBlank { name.ifBlank { "VPN-сервер" } }

    /**
     * Only these three fields are required, so junk sizes and header values left at 0 or empty
     * still count as configured.
     */
    val hasAmneziaWG: Boolean
        get() = amneziaWGEndpoint.isNotBlank() &&
            amneziaWGAddress.isNotBlank() &&
            amneziaWGServerPublicKey.isNotBlank()

    /**
     * The short ID and server name are optional here.
     */
    val hasReality: Boolean
        get() = realityEndpoint.isNotBlank() &&
            realityUUID.isNotBlank() &&
            realityPublicKey.isNotBlank()

    /**
     * The certificate hash must be exactly 64 characters, the length of a hex-encoded SHA-256
     * digest; its characters are not checked. The server name and Salamander password are
     * optional.
     */
    val hasHysteria2: Boolean
        get() = hysteriaEndpoint.isNotBlank() &&
            hysteriaAuth.isNotBlank() &&
            hysteriaCertificateSHA256.length == 64

    /**
     * AUTO returns false because it names no single protocol's fields.
     */
    fun supports(protocol: VpnProtocol): Boolean {
        return when (protocol) {
            VpnProtocol.AMNEZIA_WG -> hasAmneziaWG
            VpnProtocol.REALITY -> hasReality
            VpnProtocol.HYSTERIA2 -> hasHysteria2
            VpnProtocol.AUTO -> false
        }
    }

    /**
     * Gives three outcomes: null when no health was reported, false for every protocol when the
     * server is unreachable, and otherwise the per-protocol flag. For example, with known true,
     * reachable false and realityOk true, REALITY yields false. AUTO yields null only when the
     * server is reachable.
     */
    fun reportedHealth(protocol: VpnProtocol): Boolean? {
        if (!healthKnown) return null
        if (!healthReachable) return false
        return when (protocol) {
            VpnProtocol.AMNEZIA_WG -> healthAmneziaWGOk
            VpnProtocol.REALITY -> healthRealityOk
            VpnProtocol.HYSTERIA2 -> healthHysteriaOk
            VpnProtocol.AUTO -> null
        }
    }

    fun label(): String = displayName

    /**
     * AUTO gives an empty string, and so does any protocol whose endpoint key was absent.
     */
    fun endpointFor(protocol: VpnProtocol): String {
        return when (protocol) {
            VpnProtocol.AMNEZIA_WG -> amneziaWGEndpoint
            VpnProtocol.REALITY -> realityEndpoint
            VpnProtocol.HYSTERIA2 -> hysteriaEndpoint
            VpnProtocol.AUTO -> ""
        }
    }

    /**
     * Passes the shared mtu and all three protocol-specific MTUs unchanged, including any 0
     * values, to configuredTunnelMTU, which makes the choice.
     */
    fun configuredMTU(protocol: VpnProtocol): Int =
        configuredTunnelMTU(protocol, mtu, realityMTU, hysteria2MTU, amneziaWGMTU)

    companion object {
        // allowed_ips and dns have explicit defaults. amneziawg_mtu and mtu fall back to
        // LEGACY_DEFAULT_TUNNEL_MTU, and the other MTUs fall back to 0. amneziaWGI always holds
        // five entries, from amneziawg_i1 through amneziawg_i5, with missing ones as empty
        // strings. If health_known is missing, it becomes false, so reportedHealth returns null.
        fun fromJson(o: JSONObject): ServerConfig {
            return ServerConfig(
                raw = o,
                name = o.optString("name"),
                serverId = o.optString("server_id"),
                serverName = o.optString("server_name"),
                allowedIps = o.optString("allowed_ips", "0.0.0.0/0"),
                dns = o.optString("dns", "1.1.1.1,1.0.0.1"),
                preferredProtocol = o.optString("preferred_protocol"),
                amneziaWGEndpoint = o.optString("amneziawg_endpoint"),
                amneziaWGAddress = o.optString("amneziawg_address"),
                amneziaWGServerPublicKey = o.optString("amneziawg_server_public_key"),
                amneziaWGMTU = o.optInt("amneziawg_mtu", LEGACY_DEFAULT_TUNNEL_MTU),
                amneziaWGJunkCount = o.optInt("amneziawg_jc"),
                amneziaWGJunkMin = o.optInt("amneziawg_jmin"),
                amneziaWGJunkMax = o.optInt("amneziawg_jmax"),
                amneziaWGS1 = o.optInt("amneziawg_s1"),
                amneziaWGS2 = o.optInt("amneziawg_s2"),
                amneziaWGS3 = o.optInt("amneziawg_s3"),
                amneziaWGS4 = o.optInt("amneziawg_s4"),
                amneziaWGH1 = o.optString("amneziawg_h1"),
                amneziaWGH2 = o.optString("amneziawg_h2"),
                amneziaWGH3 = o.optString("amneziawg_h3"),
                amneziaWGH4 = o.optString("amneziawg_h4"),
                amneziaWGI = (1..5).map { i -> o.optString("amneziawg_i$i") },
                realityEndpoint = o.optString("reality_endpoint"),
                realityUUID = o.optString("reality_uuid"),
                realityPublicKey = o.optString("reality_public_key"),
                realityShortID = o.optString("reality_short_id"),
                realityServerName = o.optString("reality_server_name"),
                realityBridgePort = o.optInt("reality_bridge_port"),
                hysteriaEndpoint = o.optString("hysteria_endpoint"),
                hysteriaAuth = o.optString("hysteria_auth"),
                hysteriaServerName = o.optString("hysteria_server_name"),
                hysteriaCertificateSHA256 = o.optString("hysteria_certificate_sha256"),
                hysteriaSalamanderPassword = o.optString("hysteria_salamander_password"),
                healthKnown = o.optBoolean("health_known"),
                healthReachable = o.optBoolean("health_reachable"),
                healthAmneziaWGOk = o.optBoolean("health_amneziawg_ok"),
                healthRealityOk = o.optBoolean("health_reality_ok"),
                healthHysteriaOk = o.optBoolean("health_hysteria_ok"),
                healthState = o.optString("health_state"),
                healthCheckedAt = o.optString("health_checked_at"),
                mtu = o.optInt("mtu", LEGACY_DEFAULT_TUNNEL_MTU),
                realityMTU = o.optInt("reality_mtu"),
                hysteria2MTU = o.optInt("hysteria2_mtu")
            )
        }
    }
}
