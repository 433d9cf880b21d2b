/*
 * Keeps one encoded pending-update string under a fixed key in private SharedPreferences. Each
 * public method builds read, write and clear lambdas over those preferences and passes them to one
 * shared coordinator, so every check-then-write runs under a single lock. Writes use commit, which
 * gives the coordinator a synchronous success flag. Claims and replacements also require the APK
 * file to exist before anything is written.
 */
package pro.zallatia.vpn

import android.content.Context
import java.io.File

private const val PENDING_UPDATE_KEY = "pending"
private const val PENDING_UPDATE_PREFS = "pending-update-install"

/**
 * Single-slot store holding at most one pending update record in SharedPreferences.
 * Every access goes through one record lock.
 */
internal object PendingUpdateArtifactStore {
    /**
     * This is an object, so there is one coordinator per process, and its lock serializes every
     * access below.
     */
    private val records = PendingUpdateRecordCoordinator()

    fun read(context: Context): String? =
        records.serialized { preferences(context).getString(PENDING_UPDATE_KEY, null) }

    /**
     * Returns CONFLICT if any record exists, FAILURE if the APK is missing or the commit fails,
     * and SUCCESS otherwise.
     */
    fun claim(context: Context, encoded: String, apk: File): PendingRecordWriteResult {
        val preferences = preferences(context)
        return records.claim(
            { preferences.getString(PENDING_UPDATE_KEY, null) },
            { apk.isFile },
            { value -> preferences.edit().putString(PENDING_UPDATE_KEY, value).commit() },
            { preferences.edit().remove(PENDING_UPDATE_KEY).commit() },
            encoded
        )
    }

    /**
     * Swaps the record only while it still equals expected. If the commit fails, the coordinator
     * tries to write expected back.
     */
    fun replace(
        context: Context,
        expected: String,
        replacement: String,
        apk: File
    ): PendingRecordWriteResult {
        val preferences = preferences(context)
        return records.replace(
            { preferences.getString(PENDING_UPDATE_KEY, null) },
            { apk.isFile },
            { value -> preferences.edit().putString(PENDING_UPDATE_KEY, value).commit() },
            expected,
            replacement
        )
    }

    /**
     * beforeClear runs under the lock, and only after the stored value has matched expected, just
     * before the removal.
     */
    fun clearIfOwned(
        context: Context,
        expected: String,
        beforeClear: () -> Unit = {}
    ): PendingRecordClearResult {
        val preferences = preferences(context)
        return records.clearIfOwned(
            { preferences.getString(PENDING_UPDATE_KEY, null) },
            { preferences.edit().remove(PENDING_UPDATE_KEY).commit() },
            expected,
            beforeClear
        )
    }

    /** Checks for a pending record while holding the record lock. */
    fun hasPending(context: Context): Boolean =
        records.serialized { preferences(context).getString(PENDING_UPDATE_KEY, null) != null }

    /** Runs [mutation] under the record lock only when no update is pending; returns null otherwise. */
    fun <T> mutateIfNoPending(context: Context, mutation: () -> T): T? {
        val preferences = preferences(context)
        return records.runIfEmpty(
            { preferences.getString(PENDING_UPDATE_KEY, null) },
            mutation
        )
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PENDING_UPDATE_PREFS, Context.MODE_PRIVATE)
}
