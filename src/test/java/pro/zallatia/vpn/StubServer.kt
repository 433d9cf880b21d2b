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
