/*
 * Names three session authorization outcomes: revocation, expired or invalid, and NONE.
 */
package pro.zallatia.vpn

internal enum class AccountSessionAuthorizationFailure {
    EXPLICIT_REVOCATION,
    EXPIRED_OR_INVALID,
    NONE
}
