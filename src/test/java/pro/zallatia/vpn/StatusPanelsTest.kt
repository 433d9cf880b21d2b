/*
 * Checks the main screen's status rows while the tunnel is up; setup signs in and connects, and
 * teardown disconnects. text moves the main looper clock on by one second before reading a view,
 * so each read follows one redraw. The rows cover the server, protocol and session time, the exit
 * and provider addresses, and live and total traffic.
 */
package pro.zallatia.vpn

import android.view.View
import android.widget.TextView
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.controlplane.ControlPlaneStub
import stubs.robolectric.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class StatusPanelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun connect() {
        StubServer.start()
        StubServer.signIn(app)
        activity = StubServer.connect()
    }

    @After
    fun disconnect() = StubServer.disconnect()

    /** One tick of the status card's once-a-second redraw. */
    private fun text(id: Int): String {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return activity.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun rowsShowTheConnectedServerProtocolAndRunningSessionTime() {
        assertEquals("Сервер: ${ZallaTiaVpnService.CURRENT_SERVER!!.displayName}", text(R.id.serverValue))
        // Any of the three protocol labels is accepted.
        assertTrue(text(R.id.activeProtocolValue) in listOf("AmneziaWG", "REALITY", "Hysteria2").map { "Протокол: $it" })
        val started = text(R.id.sessionValue)
        // Over a second of real time passes, so the session time text must differ on the next
        // tick.
        Thread.sleep(1_100)
        assertNotEquals(started, text(R.id.sessionValue))
        AppSettings(app).showServer = false
        // Called only for its tick, which applies showServer = false before the visibility is
        // checked.
        text(R.id.serverValue)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.serverValue).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sessionValue).visibility)
    }

    @Test
    fun ipRowsShowTheTunnelsExitAddressAndTheProvidersAddress() {
        assertEquals("Внешний IP: ${ControlPlaneStub.EXIT_IP}", text(R.id.externalIpValue))
        assertEquals("IP провайдера: ${ControlPlaneStub.PROVIDER_IP}", text(R.id.providerIpValue))
    }

    @Test
    fun currentSpeedPanelShowsTheRateOfTrafficThroughTheTunnel() {
        assertEquals("—", text(R.id.currentUploadSpeedValue))
        // Writing 60,000 bytes into the peer end of the tunnel descriptor counts as traffic
        // through the tunnel. The total then reads 60.0 КБ, in units of 1,000 bytes.
        FileOutputStream(ShadowVpnServiceBuilder.lastPeer!!.fileDescriptor).write(ByteArray(60_000))
        var rate = "—"
        waitFor { text(R.id.currentUploadSpeedValue).also { rate = it } != "—" }
        assertNotEquals("0.0 Мбит/с", rate)
        assertEquals("60.0 КБ", text(R.id.uploadValue))
    }
}
