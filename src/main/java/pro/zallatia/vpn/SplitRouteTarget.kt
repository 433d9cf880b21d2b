package pro.zallatia.vpn

/** Where split tunnelling sends matched traffic: through the tunnel or straight out. */
enum class SplitRouteTarget {
    VPN,
    DIRECT
}
