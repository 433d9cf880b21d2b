package pro.zallatia.vpn

/**
 * The id is the name the server config and saved preferences use for a protocol: the prefix of its
 * JSON fields (amneziawg_*, reality_*, hysteria2_mtu), or "auto" for automatic choice.
 */
enum class VpnProtocol(val id: String) {
    AUTO("auto"),
    AMNEZIA_WG("amneziawg"),
    REALITY("reality"),
    HYSTERIA2("hysteria2");

    companion object {
        /** Ids match ignoring case and surrounding spaces; an unknown or blank id means AUTO. */
        fun fromId(id: String?): VpnProtocol =
            entries.firstOrNull { it.id.equals(id?.trim(), ignoreCase = true) } ?: AUTO
    }
}
