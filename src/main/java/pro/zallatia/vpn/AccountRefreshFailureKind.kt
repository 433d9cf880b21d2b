/*
 * Lists the four kinds an account refresh failure can be classified as.
 */
package pro.zallatia.vpn

internal enum class AccountRefreshFailureKind {
    DEVICE_REACTIVATION,
    SESSION_REVOKED,
    SESSION_EXPIRED_OR_INVALID,
    TRANSIENT
}
