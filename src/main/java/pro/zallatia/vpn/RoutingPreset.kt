/*
 * Describes one routing preset; modes defaults to an insertion-ordered set holding only mode.
 */
package pro.zallatia.vpn

data class RoutingPreset(
    val id: String,
    val name: String,
    val mode: String,
    val domains: Set<String>,
    val androidPackages: Set<String>,
    val sortOrder: Int,
    val modes: Set<String> = linkedSetOf(mode),
)
