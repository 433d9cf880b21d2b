/*
 * Chooses which error a connection preflight reports after a session refresh fails, and sets two
 * freshness windows: 30 seconds for a preflight, 15 minutes for server health.
 */
package pro.zallatia.vpn

internal fun connectionPreflightRefreshFailure(
    tokenError: Throwable?,
    refreshError: Throwable,
): Throwable {
    val controlPlaneTerminal =
        isAccountSessionRevoked(refreshError) ||
            findDeviceReactivationRequirement(refreshError) != null
    // An expired or invalid token error wins unless the refresh error is terminal: a revoked
    // session or a device reactivation requirement.
    if (isAccountSessionExpiredOrInvalid(tokenError) && !controlPlaneTerminal) return requireNotNull(tokenError)
    return refreshError
}

internal const val CONNECTION_PREFLIGHT_FRESH_MS: Long = 30_000L
internal const val PREFLIGHT_PANEL_HEALTH_FRESH_MS: Long = 15L * 60L * 1000L
