/*
 * Helpers shared by the tests of one JVM, where each test gets a new Application but static state
 * lives on. StubServer restarts ControlPlaneStub and the test WorkManager for each test, and signs
 * in or connects as a user would. waitFor polls a condition while pumping the main looper and
 * handing recorded service starts to VpnServiceRunner, which runs them on one ZallaTiaVpnService.
 * viewsOf and descendants walk a dialog's views.
 */
package pro.zallatia.vpn

import stubs.controlplane.ControlPlaneStub

/**
 * How tests start the control-plane stand-in (stubs/server): [start] (re)starts the shared
 * server with no state, so each test begins with no accounts. Test-control calls
 * (createAccount, publishUpdate, ...) go to ControlPlaneStub directly.
 */
object StubServer {
    private var previousApp: android.app.Application? = null

    fun start() {
        // The previous test's app lives on in this JVM: signed out, its checks still running can no
        // longer clear this test's session. A restart also cuts its open long polls.
        previousApp?.let { SecureStore(it).clearAccountState(true) }
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        previousApp = app
        // Stopped before starting, so a server left from the previous test is not kept; reset then
        // empties its state.
        ControlPlaneStub.stop()
        ControlPlaneStub.start()
        ControlPlaneStub.reset()
        // On a device WorkManager starts with the process (the manifest's InitializationProvider);
        // Robolectric creates providers only on first use, so the test WorkManager takes its place.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** Opens the main screen signed in, grants the VPN consent and taps connect, as a user does. */
    fun tapConnect(): MainActivity {
        // A null prepare result makes VpnService.prepare report consent as already given, so the
        // connect tap needs no consent screen.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.connectButton).performClick()
        return activity
    }

    /** Taps connect and waits for the tunnel. */
    fun connect(): MainActivity = tapConnect().also { waitFor(60_000) { ZallaTiaVpnService.CURRENT_STATE == "connected" } }

    /** The service outlives a test in this JVM: each test that connects leaves it down. */
    fun disconnect() {
        ZallaTiaVpnService.disconnect(org.robolectric.RuntimeEnvironment.getApplication())
        waitFor(30_000) { ZallaTiaVpnService.CURRENT_STATE == "disconnected" }
    }

    /** Creates an account on the stand-in and stores its session as a sign-in would. */
    fun signIn(context: android.content.Context, login: String = "anna", password: String = "secret-1"): LoginResponse {
        // Registers the account with ControlPlaneStub before logging in with the same login and
        // password.
        ControlPlaneStub.createAccount(login, "$login@example.test", password)
        val store = SecureStore(context)
        val result = DeviceChannelLogin.login(context, store, CONTROL_PLANE_GATEWAY, login, password, true)
        AccountSessionEpoch.replace(store, result.response.raw, null, false)
        return result.response
    }
}

/**
 * Runs the main looper until [condition] holds, letting background calls to the stand-ins finish and
 * delivering started VPN service intents.
 */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Checked only after the condition fails, so a condition already true returns without
        // running the looper. Past the deadline, check throws IllegalStateException with the VPN
        // state and detail.
        check(System.currentTimeMillis() < deadline) {
            "condition not reached in $timeoutMs ms; vpn ${ZallaTiaVpnService.CURRENT_STATE}: ${ZallaTiaVpnService.CURRENT_DETAIL}"
        }
        VpnServiceRunner.deliver()
        // The looper's clock follows the real one, so timers such as the status ticker run too.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        // The real sleep gives background threads time, so each round takes at least 20 ms.
        Thread.sleep(20)
    }
}

/** Robolectric records startService calls without running them: this hands them to one service instance, as Android does. */
object VpnServiceRunner {
    private var controller: org.robolectric.android.controller.ServiceController<ZallaTiaVpnService>? = null
    private var application: android.app.Application? = null
    private var startId = 0

    fun deliver() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A new Application means a new test, so the old controller is dropped and the next start
        // builds a fresh service; startId keeps counting across tests.
        if (application !== app) controller = null.also { application = app }
        while (true) {
            val intent = org.robolectric.Shadows.shadowOf(app).nextStartedService ?: return
            // Starts meant for other services are taken off the queue and dropped.
            if (intent.component?.className != ZallaTiaVpnService::class.java.name) continue
            // The first start creates the service with that intent. Later starts reuse it, as one
            // running service gets repeated onStartCommand calls.
            val service = controller ?: org.robolectric.Robolectric.buildService(ZallaTiaVpnService::class.java, intent).create()
            controller = service
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }
}

/** The views of type [T] in a dialog built in code, in layout order. */
inline fun <reified T : android.view.View> android.app.Dialog.viewsOf(): List<T> =
    descendants(window!!.decorView).filterIsInstance<T>()

/**
 * Pre-order walk: each view comes before its children, and children come in index order.
 */
fun descendants(view: android.view.View): List<android.view.View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())
