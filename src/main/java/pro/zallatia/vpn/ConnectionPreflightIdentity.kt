/*
 * Data class whose equality decides whether a cached preflight still matches.
 */
package pro.zallatia.vpn

internal data class ConnectionPreflightIdentity(
    val accountGeneration: Long,
    val networkGeneration: Long,
    val networkFingerprint: String,
)
