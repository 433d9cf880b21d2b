/*
 * Pairs a refreshed login response with its source label and optional password-authenticated
 * credentials.
 */
package pro.zallatia.vpn

internal data class AccountSessionRefreshOutcome(
    val response: LoginResponse,
    val source: String,
    val passwordAuthenticatedCredentials: SecureStore.Credentials? = null,
)
