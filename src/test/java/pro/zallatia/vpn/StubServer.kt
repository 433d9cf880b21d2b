package pro.zallatia.vpn

import stubs.controlplane.ControlPlaneStub

/**
 * The one way tests reach the control-plane stand-in (stubs/server): [start] starts the shared server
 * once per JVM and clears its state, so each test begins with no accounts. Test-control calls
 * (createAccount, publishUpdate, ...) go to ControlPlaneStub directly.
 */
object StubServer {
    fun start() {
        ControlPlaneStub.start()
        ControlPlaneStub.reset()
    }

    fun stop() = ControlPlaneStub.stop()
}

/** Runs the main looper until [condition] holds, letting background calls to the stand-ins finish. */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not reached in $timeoutMs ms" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
