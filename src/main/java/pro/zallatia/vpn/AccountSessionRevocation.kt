/*
 * Sorts an error's cause chain into explicit revocation, an expired or invalid session, or
 * neither, and provides publishers that end the session for the first two cases. Each publisher
 * invalidates the stored session only while its token still equals the expected token, so a
 * failure tied to an older token leaves a newer login alone. It then asks the VPN service to
 * disconnect when shouldRequestVpnDisconnect allows it, and finally sends a broadcast limited to
 * this app that carries the reason. Screen routing picks an action from the session and
 * reactivation flags.
 */
package pro.zallatia.vpn

import android.content.Context
import android.content.Intent

/**
 * Action and extra key of the broadcast sent by publishAccountSessionRevoked; the reason string
 * travels in the extra.
 */
internal const val ACTION_ACCOUNT_SESSION_REVOKED = "pro.zallatia.vpn.ACCOUNT_SESSION_REVOKED"
internal const val EXTRA_ACCOUNT_REVOCATION_REASON = "account_revocation_reason"

/**
 * Action and extra key of the broadcast sent by publishAccountSessionExpired.
 */
internal const val ACTION_ACCOUNT_SESSION_EXPIRED = "pro.zallatia.vpn.ACCOUNT_SESSION_EXPIRED"
internal const val EXTRA_ACCOUNT_SESSION_EXPIRED_REASON = "account_session_expired_reason"

// User-facing guidance for an expired or invalid account session.
internal const val ACCOUNT_SESSION_EXPIRED_GUIDANCE =
    "Сессия аккаунта истекла или недействительна. Войдите снова."

// Device reactivation takes precedence over an existing session. A missing session
// is reported as expired only for callers that require one.
internal fun secondaryAccountScreenAction(
    hasSession: Boolean,
    hasDeviceReactivation: Boolean,
    requireSession: Boolean,
): SecondaryAccountScreenAction = when {
    hasDeviceReactivation -> SecondaryAccountScreenAction.DEVICE_REACTIVATION
    hasSession -> SecondaryAccountScreenAction.CONTINUE
    // Reached only with no reactivation and no session; for example (false, false, false) falls
    // through to CONTINUE.
    requireSession -> SecondaryAccountScreenAction.SESSION_EXPIRED
    else -> SecondaryAccountScreenAction.CONTINUE
}

/**
 * Matched against the trimmed, lowercased ApiException code, so " Device_Revoked " counts as
 * revocation.
 */
private val EXPLICIT_ACCOUNT_REVOCATION_CODES = setOf(
    "account_session_revoked",
    "device_session_revoked",
    "device_revoked",
    "account_revoked",
)

/**
 * Checked after the revocation codes, so a code in both sets would count as revocation; any 401
 * status also counts as expired whatever its code.
 */
private val EXPIRED_OR_INVALID_SESSION_CODES = setOf(
    "account_session_expired",
    "account_token_expired",
    "account_token_invalid",
    "session_expired",
    "session_invalid",
    "token_expired",
    "invalid_token",
)

// Only the first API failure in the cause chain decides the outcome.
internal fun accountSessionAuthorizationFailure(error: Throwable?): AccountSessionAuthorizationFailure {
    // visited.add returns false for a throwable already seen, so a cyclic cause chain ends the
    // loop instead of repeating forever.
    val visited = HashSet<Throwable>()
    var current = error
    while (current != null && visited.add(current)) {
        if (current is ApiException) {
            val code = current.code.trim().lowercase()
            if (code in EXPLICIT_ACCOUNT_REVOCATION_CODES) {
                return AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION
            }
            // For example, status 401 with code "forbidden" gives EXPIRED_OR_INVALID, while status
            // 403 with an unlisted code gives NONE and no deeper cause is checked.
            return if (current.status == 401 || code in EXPIRED_OR_INVALID_SESSION_CODES) {
                AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID
            } else {
                AccountSessionAuthorizationFailure.NONE
            }
        }
        current = current.cause
    }
    // Reached on null input, on a chain with no ApiException, or when a cycle is detected.
    return AccountSessionAuthorizationFailure.NONE
}

internal fun isAccountSessionRevoked(error: Throwable?): Boolean =
    accountSessionAuthorizationFailure(error) ==
        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION

internal fun isAccountSessionExpiredOrInvalid(error: Throwable?): Boolean =
    accountSessionAuthorizationFailure(error) ==
        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID

internal fun publishAccountSessionRevoked(
    context: Context,
    reason: String,
    expectedToken: String,
) {
    val appContext = context.applicationContext
    val secureStore = SecureStore(appContext)
    // Revocation also clears remembered credentials. On a token mismatch nothing is
    // cleared, disconnected or broadcast.
    if (
        !AccountSessionEpoch.invalidateAndClearIfTokenMatches(
            store = secureStore,
            expectedToken = expectedToken,
            clearCredentials = true,
        )
    ) {
        return
    }
    val prefs = ConnectionPrefs(appContext)
    // The disconnect depends on the service's current state and the saved wish to be active; the
    // broadcast below is sent whether or not it happens.
    if (shouldRequestVpnDisconnect(ZallaTiaVpnService.CURRENT_STATE, prefs.desiredActive)) {
        ZallaTiaVpnService.disconnect(appContext)
    }
    // setPackage limits delivery to receivers inside this app.
    appContext.sendBroadcast(
        Intent(ACTION_ACCOUNT_SESSION_REVOKED)
            .setPackage(appContext.packageName)
            .putExtra(EXTRA_ACCOUNT_REVOCATION_REASON, reason),
    )
}

internal fun publishAccountSessionExpired(
    context: Context,
    reason: String,
    expectedToken: String,
) {
    val appContext = context.applicationContext
    val secureStore = SecureStore(appContext)
    // Unlike revocation, clearCredentials is false here, so remembered credentials stay for the
    // next login.
    if (
        !AccountSessionEpoch.invalidateAndClearIfTokenMatches(
            store = secureStore,
            expectedToken = expectedToken,
            clearCredentials = false,
        )
    ) {
        // The stored session no longer matches the expected token; leave it untouched.
        return
    }
    val prefs = ConnectionPrefs(appContext)
    if (shouldRequestVpnDisconnect(ZallaTiaVpnService.CURRENT_STATE, prefs.desiredActive)) {
        ZallaTiaVpnService.disconnect(appContext)
    }
    appContext.sendBroadcast(
        Intent(ACTION_ACCOUNT_SESSION_EXPIRED)
            .setPackage(appContext.packageName)
            .putExtra(EXTRA_ACCOUNT_SESSION_EXPIRED_REASON, reason),
    )
}
