/*
 * Routes the session saves and clears made here through one shared AccountSessionEpochGate, so
 * each SecureStore change runs under the gate's lock. A caller reads current() before slow work,
 * then passes that value back. The IfCurrent methods write only if no replace or invalidate has
 * raised the generation in the meantime. The replace, reactivation and invalidate methods raise
 * it, so later writes tagged with the older value are refused.
 */
package pro.zallatia.vpn

import org.json.JSONObject

internal object AccountSessionEpoch {
    private val gate = AccountSessionEpochGate()

    fun current(): Long = gate.current()

    fun isCurrent(expected: Long): Boolean = gate.isCurrent(expected)

    /**
     * Returns false and leaves the store untouched once the epoch has moved, e.g. a caller that
     * read 3 after a clear raised it to 4.
     */
    fun saveIfCurrent(expected: Long, store: SecureStore, response: JSONObject): Boolean =
        gate.runIfCurrent(expected) {
            store.saveSession(response)
        }

    fun saveAuthenticatedIfCurrent(
        expected: Long,
        store: SecureStore,
        response: JSONObject,
        credentials: SecureStore.Credentials,
        remember: Boolean,
        gateway: String,
        account: String
    ): Boolean = gate.runIfCurrent(expected) {
        store.saveAuthenticatedAccountState(response, credentials, remember, gateway, account)
    }

    fun runIfCurrent(expected: Long, block: () -> Unit): Boolean =
        gate.runIfCurrent(expected, block)

    fun replace(store: SecureStore, response: JSONObject): Long = gate.replace {
        store.saveSession(response)
    }

    fun replace(
        store: SecureStore,
        response: JSONObject,
        credentials: SecureStore.Credentials?,
        remember: Boolean
    ): Long = gate.replace {
        store.saveAuthenticatedAccountState(response, credentials, remember)
    }

    fun replaceIfCurrent(
        expected: Long,
        store: SecureStore,
        response: JSONObject,
        credentials: SecureStore.Credentials?,
        remember: Boolean,
        gateway: String,
        account: String
    ): Long? = gate.replaceIfCurrent(expected) {
        store.saveAuthenticatedAccountState(response, credentials, remember, gateway, account)
    }

    /**
     * Raises the generation while saving the reactivation state, so pending saves keyed to the old
     * value are then refused.
     */
    fun enterDeviceReactivationIfCurrent(
        expected: Long,
        store: SecureStore,
        requirement: DeviceReactivationRequirement
    ): Boolean = gate.invalidateIfCurrent(expected) {
        store.saveDeviceReactivationState(requirement)
    }

    fun invalidateAndClear(store: SecureStore, clearCredentials: Boolean) {
        gate.invalidate {
            store.clearAccountState(clearCredentials)
        }
    }

    // Clears the account only while the stored session still holds the rejected token.
    fun invalidateAndClearIfTokenMatches(
        store: SecureStore,
        expectedToken: String,
        clearCredentials: Boolean
    ): Boolean {
        val rejectedToken = expectedToken.trim()
        // A blank token returns false without taking the lock, so it never clears anything.
        if (rejectedToken.isBlank()) return false
        // The load and compare run under the gate lock, so no other gated write can swap the
        // session between check and clear. A missing session gives null, which never equals the
        // rejected token.
        return gate.invalidateIf(
            predicate = {
                val response = store.loadSession()
                val currentToken = response?.raw?.optString("account_token")?.trim()
                currentToken == rejectedToken
            },
            block = { store.clearAccountState(clearCredentials) }
        )
    }
}
