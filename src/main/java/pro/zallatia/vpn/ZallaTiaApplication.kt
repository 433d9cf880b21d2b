/*
 * Process-wide setup that starts the diagnostic log, reconciles stored account state, applies the
 * theme and initializes the API client, then keeps a self-rescheduling account-session check loop
 * running. Activity starts, network callbacks and process start all feed requestAccountCheck,
 * which hops to the main thread and debounces or coalesces requests. Each check reads the stored
 * token on the main handler, runs the API call on a single background executor and posts the
 * result back to the main thread. There it publishes revocation or expiry, or adjusts the failure
 * count, and schedules the next run.
 */
package pro.zallatia.vpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

class ZallaTiaApplication : Application() {
    /**
     * Serializes the blocking session calls off the main thread, so at most one API request is in
     * flight.
     */
    private val accountExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counts activities started but not yet stopped, and it is changed only from lifecycle
     * callbacks; a value above zero means the app is visible.
     */
    private var foregroundActivities = 0
    @Volatile
    private var accountCheckRunning = false
    @Volatile
    private var checkRequested = false
    @Volatile
    private var lastCheckUsedWatch = false
    /**
     * Number of transient failures in a row, which drives exponential backoff; it is reset by
     * success, revocation, expiry or a missing token.
     */
    private var consecutiveFailures = 0

    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.startSession(this)
        SecureStore(this).reconcileAccountState()
        AppTheme.apply(AppSettings(this).themeMode)
        ApiClient.initialize(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                foregroundActivities += 1
                // A theme-only restart is still counted as foreground but skips the check.
                if (AppTheme.consumeThemeOnlyStart(activity)) DiagnosticLog.event(
                    this@ZallaTiaApplication,
                    "ui",
                    "account refresh suppressed for theme-only activity transition; activity=${activity.javaClass.simpleName}"
                )
                else requestAccountCheck("foreground")
            }

            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) {
                // Clamped so a stop without a matching counted start cannot push visibility
                // negative.
                foregroundActivities = (foregroundActivities - 1).coerceAtLeast(0)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        (getSystemService(ConnectivityManager::class.java))?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = requestAccountCheck("network available")
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Changes on networks with VPN transport are ignored; only changes on non-VPN
                // networks request a check.
                if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    requestAccountCheck("physical network changed")
                }
            }
        })
        requestAccountCheck("process start")
    }

    fun requestAccountCheck(reason: String) {
        // Re-posts to the main looper so all scheduling and state changes stay on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { requestAccountCheck(reason) }
            return
        }
        // Request coalescing: exactly one check may run and one more may wait.
        if (accountCheckRunning) {
            if (!checkRequested) {
                DiagnosticLog.event(this, "account", "authorization check coalesced while another check is running: $reason")
            }
            checkRequested = true
            return
        }
        // Dropping the pending run turns repeated requests into a reschedule; two "network
        // available" events 300 ms apart give one check 1000 ms after the second, while "physical
        // network changed" does not start with "network" and runs at once.
        handler.removeCallbacks(accountCheck)
        val coalesceDelay = if (reason.startsWith("network", ignoreCase = true)) NETWORK_EVENT_DEBOUNCE_MS else 0L
        DiagnosticLog.event(this, "account", "authorization check scheduled: $reason delay_ms=$coalesceDelay")
        handler.postDelayed(accountCheck, coalesceDelay)
    }

    private val accountCheck = Runnable { checkAccountSession() }

    private fun nextInterval(): Long {
        // After a successful watch call, the loop re-arms after only 500 ms.
        if (lastCheckUsedWatch && consecutiveFailures == 0) return 500L
        val base = when {
            ZallaTiaVpnService.CURRENT_STATE == "connected" -> ACCOUNT_CHECK_ACTIVE_INTERVAL_MS
            foregroundActivities > 0 -> ACCOUNT_CHECK_FOREGROUND_INTERVAL_MS
            else -> ACCOUNT_CHECK_BACKGROUND_INTERVAL_MS
        }
        // The factor doubles per failure up to 16×; foreground with 3 failures gives 120000 × 8 =
        // 960000, capped to 600000, and with a 15% spread of 90000 the result lands in [510000,
        // 690000].
        val failureFactor = 1L shl consecutiveFailures.coerceAtMost(4)
        val boundedBase = minOf(ACCOUNT_CHECK_MAX_BACKOFF_MS, base * failureFactor)
        // The floor of 1 keeps the random range non-empty when the base is tiny.
        val spread = (boundedBase * ACCOUNT_CHECK_JITTER_PERCENT / 100L).coerceAtLeast(1L)
        return boundedBase + Random.nextLong(-spread, spread + 1L)
    }

    private fun scheduleNext() {
        handler.removeCallbacks(accountCheck)
        // A request that arrived during the last check runs immediately instead of waiting a full
        // interval.
        if (checkRequested) {
            checkRequested = false
            handler.post(accountCheck)
        } else {
            handler.postDelayed(accountCheck, nextInterval())
        }
    }

    private fun checkAccountSession() {
        if (accountCheckRunning) return
        val token = SecureStore(this).loadSession()?.raw?.optString("account_token")?.trim().orEmpty()
        // Without a token nothing is sent, and polling continues at the normal interval.
        if (token.isBlank()) {
            consecutiveFailures = 0
            scheduleNext()
            return
        }
        accountCheckRunning = true
        // Watch the session while connected or visible; otherwise do a plain check.
        val watchInForeground = ZallaTiaVpnService.CURRENT_STATE == "connected" || foregroundActivities > 0
        accountExecutor.execute {
            val checkResult = runCatching {
                if (watchInForeground) ApiClient.watchSession(CONTROL_PLANE_GATEWAY, token)
                else ApiClient.checkSession(CONTROL_PLANE_GATEWAY, token)
            }
            handler.post {
                accountCheckRunning = false
                lastCheckUsedWatch = watchInForeground
                // The token is re-read so that a result for a token replaced mid-flight does not
                // tear down the newer session.
                val currentToken = SecureStore(this).loadSession()?.raw?.optString("account_token")?.trim().orEmpty()
                val error = checkResult.exceptionOrNull()
                if (isAccountSessionRevoked(error) && currentToken == token) {
                    consecutiveFailures = 0
                    DiagnosticLog.event(this, "account", "device authorization revoked; clearing every activity and local VPN state")
                    publishAccountSessionRevoked(
                        this,
                        DEVICE_REVOKED_RELOGIN_GUIDANCE,
                        token
                    )
                } else if (isAccountSessionExpiredOrInvalid(error) && currentToken == token) {
                    consecutiveFailures = 0
                    DiagnosticLog.event(this, "account", "account token expired or became invalid; returning to login without device-removal claim")
                    publishAccountSessionExpired(
                        this,
                        ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                        token
                    )
                } else if (error != null) {
                    consecutiveFailures += 1
                    DiagnosticLog.event(this, "account", "background authorization check failed transiently: ${error.message}")
                } else {
                    consecutiveFailures = 0
                }
                scheduleNext()
            }
        }
    }

    companion object {
        /**
         * Base intervals are chosen by state: connected 45 s, visible 2 min, background 5 min.
         * Backoff is capped at 10 min, with ±15% jitter and a 1 s debounce for network events.
         */
        private const val ACCOUNT_CHECK_ACTIVE_INTERVAL_MS = 45_000L
        private const val ACCOUNT_CHECK_FOREGROUND_INTERVAL_MS = 120_000L
        private const val ACCOUNT_CHECK_BACKGROUND_INTERVAL_MS = 5 * 60_000L
        private const val ACCOUNT_CHECK_MAX_BACKOFF_MS = 10 * 60_000L
        private const val ACCOUNT_CHECK_JITTER_PERCENT = 15L
        private const val NETWORK_EVENT_DEBOUNCE_MS = 1_000L
    }
}
