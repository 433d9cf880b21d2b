/*
 * Defers a theme picked in settings until the settings Activity is gone and the target Activity
 * has asked for it, then sets the process-wide night mode. A single pending record, guarded by one
 * lock and dropped after 30 seconds, links the settings Activity, held weakly, to the target class
 * name. Whichever of requestApplyPendingSettingsTheme and markSettingsActivityDestroyed runs
 * second applies the theme. Per-class counters record recreations caused only by a theme change,
 * so Activities can tell those creates and starts apart.
 */
package pro.zallatia.vpn

import android.app.Activity
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.lang.ref.WeakReference

/**
 * Centralized ownership of the app's night-mode state.
 *
 * A theme chosen in settings is kept until the settings Activity is
 * destroyed, then applied from the target Activity.
 */
object AppTheme {
    /**
     * Measured with elapsedRealtime, so wall-clock changes neither shorten nor extend it.
     */
    private const val PENDING_THEME_TTL_MS = 30_000L

    private val lock = Any()
    /**
     * Counts are keyed by Activity class name, and an absent key means zero.
     */
    private val themeOnlyCreates = mutableMapOf<String, Int>()
    private val themeOnlyStarts = mutableMapOf<String, Int>()
    private var pendingSettingsTheme: PendingSettingsTheme? = null

    private data class PendingSettingsTheme(
        val mode: String,
        val owner: WeakReference<Activity>,
        val targetActivityClass: String,
        val createdAt: Long,
        var ownerDestroyed: Boolean = false,
        var target: WeakReference<AppCompatActivity>? = null
    )

    /**
     * Any string other than light or dark follows the system.
     */
    fun nightMode(themeMode: String): Int = when (themeMode) {
        AppSettings.THEME_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        AppSettings.THEME_DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    fun apply(themeMode: String) {
        AppCompatDelegate.setDefaultNightMode(nightMode(themeMode))
    }

    /**
     * Applies the theme to this Activity only, with window animations
     * disabled.
     */
    fun previewLocally(activity: AppCompatActivity, themeMode: String): Boolean {
        val targetNightMode = nightMode(themeMode)
        // Returns false when nothing would change, so no recreation is triggered.
        if (activity.delegate.localNightMode == targetNightMode) return false
        activity.window.setWindowAnimations(0)
        activity.delegate.localNightMode = targetNightMode
        return true
    }

    /**
     * Replaces any earlier pending theme, and unknown modes become system.
     */
    fun beginSettingsThemeCommit(themeMode: String, owner: Activity, targetActivityClass: String) {
        val normalized = if (themeMode == AppSettings.THEME_LIGHT || themeMode == AppSettings.THEME_DARK || themeMode == AppSettings.THEME_SYSTEM) {
            themeMode
        } else {
            AppSettings.THEME_SYSTEM
        }
        synchronized(lock) {
            pendingSettingsTheme = PendingSettingsTheme(
                mode = normalized,
                owner = WeakReference(owner),
                targetActivityClass = targetActivityClass,
                createdAt = SystemClock.elapsedRealtime()
            )
        }
    }

    fun hasPendingSettingsThemeFor(activity: Activity): Boolean = synchronized(lock) {
        expirePendingLocked()
        pendingSettingsTheme?.targetActivityClass == activity.javaClass.name
    }

    enum class ApplyResult {
        WAITING_FOR_SETTINGS_DESTROY,
        APPLIED,
        UNCHANGED,
        NONE
    }

    /**
     * Registers the caller as target before checking the owner, so a later destroy callback can
     * apply the theme to it. The apply itself runs outside the lock.
     */
    fun requestApplyPendingSettingsTheme(activity: AppCompatActivity): ApplyResult {
        val modeToApply = synchronized(lock) {
            expirePendingLocked()
            val pending = pendingSettingsTheme ?: return ApplyResult.NONE
            if (pending.targetActivityClass != activity.javaClass.name) return ApplyResult.NONE
            pending.target = WeakReference(activity)
            if (!pending.ownerDestroyed) return ApplyResult.WAITING_FOR_SETTINGS_DESTROY
            pendingSettingsTheme = null
            pending.mode
        }
        return applyReadyTheme(activity, modeToApply)
    }

    /**
     * Only the Activity that began the commit counts, compared by identity. If no live target has
     * registered yet, ownerDestroyed stays set and the next request applies the theme at once. A
     * target that is finishing or destroyed drops the pending theme.
     */
    fun markSettingsActivityDestroyed(owner: Activity) {
        val (target, modeToApply) = synchronized(lock) {
            expirePendingLocked()
            val pending = pendingSettingsTheme ?: return
            if (pending.owner.get() !== owner) return
            pending.ownerDestroyed = true
            val target = pending.target?.get() ?: return
            if (target.isFinishing || target.isDestroyed) {
                pendingSettingsTheme = null
                return
            }
            pendingSettingsTheme = null
            target to pending.mode
        }
        applyReadyTheme(target, modeToApply)
    }

    private fun applyReadyTheme(activity: AppCompatActivity, mode: String): ApplyResult {
        val targetNightMode = nightMode(mode)
        // Compares with the default night mode, not the Activity's local one.
        if (AppCompatDelegate.getDefaultNightMode() == targetNightMode) return ApplyResult.UNCHANGED

        // The counters are raised before setDefaultNightMode, because that call can recreate
        // Activities and the new instances must find them.
        markThemeOnlyRecreation(activity.javaClass.name)
        activity.window.setWindowAnimations(0)
        AppCompatDelegate.setDefaultNightMode(targetNightMode)
        return ApplyResult.APPLIED
    }

    /**
     * Records one pending theme-only create and one theme-only start for the
     * given Activity class.
     */
    private fun markThemeOnlyRecreation(className: String) {
        synchronized(lock) {
            themeOnlyCreates[className] = (themeOnlyCreates[className] ?: 0) + 1
            themeOnlyStarts[className] = (themeOnlyStarts[className] ?: 0) + 1
        }
    }

    fun consumeThemeOnlyCreate(activity: Activity): Boolean = synchronized(lock) {
        consume(themeOnlyCreates, activity.javaClass.name)
    }

    fun markThemeOnlyStart(activity: Activity) {
        synchronized(lock) {
            val className = activity.javaClass.name
            themeOnlyStarts[className] = (themeOnlyStarts[className] ?: 0) + 1
        }
    }

    fun consumeThemeOnlyStart(activity: Activity): Boolean = synchronized(lock) {
        // While a settings theme is pending for this Activity class, every
        // start counts as theme-only.
        expirePendingLocked()
        pendingSettingsTheme?.let {
            if (it.targetActivityClass == activity.javaClass.name) return@synchronized true
        }
        consume(themeOnlyStarts, activity.javaClass.name)
    }

    private fun expirePendingLocked() {
        val pending = pendingSettingsTheme ?: return
        // For example, a record created at 10 000 ms and checked at 40 001 ms gives 30 001 > 30
        // 000, so it is dropped.
        if (SystemClock.elapsedRealtime() - pending.createdAt > PENDING_THEME_TTL_MS) {
            pendingSettingsTheme = null
        }
    }

    /**
     * A missing key means zero. An entry is removed at 1, so stored counts are always positive: 2,
     * then 1, then removed, then false.
     */
    private fun consume(values: MutableMap<String, Int>, className: String): Boolean {
        val count = values[className] ?: return false
        if (count <= 1) values.remove(className) else values[className] = count - 1
        return true
    }
}
