package pro.zallatia.vpn

import android.content.Context
import org.json.JSONObject
import pro.zallatia.vpn.nativebridge.TransportBridge

/**
 * Keeps this installation's account state in the app's private preferences: the session JSON,
 * remembered credentials, a pending device reactivation, the installation id and one device key
 * pair per account. It does not use the Android key store, so it also works where there is none.
 * Every read-modify-write runs under one process-wide lock, because each caller makes its own
 * instance.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The login and password kept when the user asks to be remembered. */
    data class Credentials(val login: String, val password: String) {
        override fun toString(): String = "Credentials(redacted)"
    }

    /** A Curve25519 key pair of this device; each half is the base64 of its 32 raw bytes. */
    data class DeviceKeys(val privateKey: String, val publicKey: String) {
        override fun toString(): String = "DeviceKeys(publicKey=$publicKey)"
    }

    /** At most one of the two is set, as durableAccountStateChoice decides. */
    data class AccountState(
        val session: LoginResponse?,
        val reactivation: DeviceReactivationRequirement?,
    )

    fun loadSession(): LoginResponse? {
        val raw = prefs.getString(SESSION, null) ?: return null
        // A record that no longer parses counts as no session.
        return runCatching { LoginResponse.fromJson(JSONObject(raw)) }.getOrNull()
    }

    /** A saved session ends any pending device reactivation: only one account state is kept. */
    fun saveSession(response: JSONObject) {
        synchronized(lock) {
            prefs.edit().putString(SESSION, response.toString()).remove(REACTIVATION).commit()
        }
    }

    /**
     * Saves the session of a login. Credentials are kept only when [remember] is set and they are
     * given; remember = false forgets any kept before. With [gateway] and [account], an account
     * whose key is the one kept from before keys were per account becomes that key's owner.
     */
    fun saveAuthenticatedAccountState(
        response: JSONObject,
        credentials: Credentials?,
        remember: Boolean,
        gateway: String? = null,
        account: String? = null,
    ) {
        synchronized(lock) {
            val editor = prefs.edit().putString(SESSION, response.toString()).remove(REACTIVATION)
            if (remember && credentials != null) {
                editor.putString(
                    CREDENTIALS,
                    JSONObject().put("login", credentials.login).put("password", credentials.password).toString(),
                )
            } else if (!remember) {
                editor.remove(CREDENTIALS)
            }
            if (gateway != null && account != null) {
                val slot = accountDeviceKeySlot(gateway, account)
                val legacy = readKeys(LEGACY_DEVICE_KEYS)
                if (legacy != null && prefs.getString(LEGACY_OWNER, null).isNullOrBlank() &&
                    readKeys(slot)?.publicKey == legacy.publicKey
                ) {
                    editor.putString(LEGACY_OWNER, slot)
                }
            }
            editor.commit()
        }
    }

    fun loadCredentials(): Credentials? {
        val raw = prefs.getString(CREDENTIALS, null) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val login = json.optString("login")
        val password = json.optString("password")
        return if (login.isBlank() || password.isEmpty()) null else Credentials(login, password)
    }

    /** The device was removed from the account, so its session goes; remembered credentials stay. */
    fun saveDeviceReactivationState(requirement: DeviceReactivationRequirement) {
        synchronized(lock) {
            prefs.edit().putString(REACTIVATION, requirement.toJson().toString()).remove(SESSION).commit()
        }
    }

    /** The installation id and the device keys are kept: they belong to the device, not the account. */
    fun clearAccountState(clearCredentials: Boolean) {
        synchronized(lock) {
            val editor = prefs.edit().remove(SESSION).remove(REACTIVATION)
            if (clearCredentials) editor.remove(CREDENTIALS)
            editor.commit()
        }
    }

    /**
     * Drops what cannot be used (an unreadable session, an unreadable or stale reactivation) and,
     * when both remain, the session, because a reactivation outranks it.
     */
    fun reconcileAccountState(): AccountState = synchronized(lock) {
        val session = loadSession()
        val reactivation = prefs.getString(REACTIVATION, null)
            ?.let { raw -> runCatching { DeviceReactivationRequirement.fromJson(JSONObject(raw)) }.getOrNull() }
            ?.takeIf { it.isFresh(System.currentTimeMillis()) }
        val choice = durableAccountStateChoice(hasSession = session != null, hasReactivation = reactivation != null)
        val keepSession = choice == DurableAccountStateChoice.SESSION
        val keepReactivation = choice == DurableAccountStateChoice.REACTIVATION
        val editor = prefs.edit()
        var changed = false
        if (!keepSession && prefs.contains(SESSION)) {
            editor.remove(SESSION)
            changed = true
        }
        if (!keepReactivation && prefs.contains(REACTIVATION)) {
            editor.remove(REACTIVATION)
            changed = true
        }
        if (changed) editor.commit()
        AccountState(
            session = session.takeIf { keepSession },
            reactivation = reactivation.takeIf { keepReactivation },
        )
    }

    fun installationId(): String = installationIds.resolve(
        read = { prefs.getString(INSTALLATION_ID, null)?.takeIf(::isValidInstallationId) },
        generate = ::newInstallationId,
        persist = { prefs.edit().putString(INSTALLATION_ID, it).commit() },
    )

    /**
     * Each account has its own key pair. The pair kept from before keys were per account goes to
     * an account only while no account owns it, so the server still knows this device.
     */
    fun deviceKeys(gateway: String, account: String): DeviceKeys = synchronized(lock) {
        val slot = accountDeviceKeySlot(gateway, account)
        readKeys(slot)?.let { return@synchronized it }
        val legacy = readKeys(LEGACY_DEVICE_KEYS)
            ?.takeIf { prefs.getString(LEGACY_OWNER, null).isNullOrBlank() }
        (legacy ?: generateDeviceKeys()).also { writeKeys(slot, it) }
    }

    /**
     * Replaces the account's key after the server refused it in a reactivation conflict. Only the
     * refused key is replaced: null means the stored key already differs, so nothing changed.
     */
    fun rotateCurrentAccountKeysAfterReactivationConflict(
        gateway: String,
        account: String,
        publicKey: String,
    ): DeviceKeys? = synchronized(lock) {
        val slot = accountDeviceKeySlot(gateway, account)
        val stored = readKeys(slot)?.publicKey.orEmpty()
        if (!shouldRotateCurrentAccountKey(stored, publicKey)) return@synchronized null
        generateDeviceKeys().also { writeKeys(slot, it) }
    }

    /**
     * Replaces the account's key when it is the pre-account key that another account owns;
     * otherwise returns null and changes nothing.
     */
    fun rotateLegacyCollisionKeys(gateway: String, account: String, publicKey: String): DeviceKeys? = synchronized(lock) {
        val slot = accountDeviceKeySlot(gateway, account)
        val stored = readKeys(slot)?.publicKey.orEmpty()
        val legacy = readKeys(LEGACY_DEVICE_KEYS)?.publicKey.orEmpty()
        if (stored != publicKey ||
            !shouldRotateLegacyCollision(slot, prefs.getString(LEGACY_OWNER, null), stored, legacy)
        ) {
            return@synchronized null
        }
        generateDeviceKeys().also { writeKeys(slot, it) }
    }

    private fun readKeys(slot: String): DeviceKeys? {
        val json = prefs.getString(slot, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val privateKey = json.optString("private_key")
        val publicKey = json.optString("public_key")
        return if (privateKey.isBlank() || publicKey.isBlank()) null else DeviceKeys(privateKey, publicKey)
    }

    private fun writeKeys(slot: String, keys: DeviceKeys) {
        prefs.edit()
            .putString(slot, JSONObject().put("private_key", keys.privateKey).put("public_key", keys.publicKey).toString())
            .commit()
    }

    // The transport library makes the pair: the platform's X25519 generator exists only from API 33.
    private fun generateDeviceKeys(): DeviceKeys =
        JSONObject(TransportBridge.generateKeyPair()).let { DeviceKeys(it.getString("private_key"), it.getString("public_key")) }

    private companion object {
        const val PREFS = "secure_store"
        const val SESSION = "session"
        const val CREDENTIALS = "credentials"
        const val REACTIVATION = "device_reactivation"
        const val INSTALLATION_ID = "installation_id"
        const val LEGACY_DEVICE_KEYS = "device_keys"
        const val LEGACY_OWNER = "device_keys_legacy_owner"

        val lock = Any()
        val installationIds = InstallationIdCoordinator()
    }
}
