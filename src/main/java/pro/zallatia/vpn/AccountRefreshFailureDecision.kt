/*
 * Bundles a refresh failure's kind, an optional reactivation requirement and a fallback flag.
 */
package pro.zallatia.vpn

internal data class AccountRefreshFailureDecision(
    val kind: AccountRefreshFailureKind,
    val reactivation: DeviceReactivationRequirement?,
    val allowRememberedPasswordFallback: Boolean
)
