/*
 * Runs the speed-test dialog over a connected tunnel. Each test signs in and connects first, and
 * disconnects after, so the service is down for the next test. startTest opens the dialog and
 * presses start; status reads its status line. reportedClient reads the client map of the last
 * result ControlPlaneStub received. The tests cover a finished run, refused node uploads, a stop
 * during download, and a node certificate that does not match its pin.
 */
package pro.zallatia.vpn

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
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

    private fun startTest(): AlertDialog {
        activity.findViewById<View>(R.id.speedTestButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(R.id.speedTestStart)!!.performClick()
        return dialog
    }

    private fun AlertDialog.status() = findViewById<TextView>(R.id.speedTestStatus)!!.text.toString()

    /**
     * Throws a NullPointerException if no result has been reported yet, since null cannot be cast
     * to Map. Call it only once the status shows the end.
     */
    private fun reportedClient() = ControlPlaneStub.lastSpeedTest()?.get("client") as Map<*, *>

    @Test
    fun finishedTestReportsDownloadAndUploadRates() {
        val dialog = startTest()
        // A run with both transfer phases may take long, hence the 120 s limit.
        waitFor(120_000) { dialog.status() == "Проверка завершена" }
        assertTrue((reportedClient()["download_mbps"] as Number).toDouble() > 0)
        assertTrue((reportedClient()["upload_mbps"] as Number).toDouble() > 0)
        assertTrue(dialog.findViewById<TextView>(R.id.speedTestCurrentUpload)!!.text.toString() != "—")
    }

    @Test
    fun failedUploadStillReportsDownloadAndLatency() {
        ControlPlaneStub.refuseNodeUploads()
        val dialog = startTest()
        waitFor(120_000) { dialog.status() == "node HTTP 503" }
        // The failure is still reported: download and latency are measured, and the upload is
        // marked incomplete.
        assertEquals("node HTTP 503", reportedClient()["error"])
        assertTrue((reportedClient()["download_mbps"] as Number).toDouble() > 0)
        assertTrue((reportedClient()["latency_average_ms"] as Number).toDouble() > 0)
        assertEquals("incomplete", reportedClient()["upload_saturation"])
        assertTrue(dialog.findViewById<TextView>(R.id.speedTestCurrentDownload)!!.text.toString() != "—")
        assertTrue(dialog.findViewById<TextView>(R.id.speedTestQuality)!!.text.toString().contains("пинг"))
    }

    @Test
    fun stopCancelsTheTestAndSendsNoFinish() {
        val dialog = startTest()
        // Well into the download phase: the latency pings take a fraction of a second.
        val downloading = System.currentTimeMillis() + 3_000
        waitFor { System.currentTimeMillis() > downloading }
        dialog.findViewById<View>(R.id.speedTestStop)!!.performClick()
        waitFor(10_000) { dialog.status() == "Проверка остановлена" }
        // No result reached ControlPlaneStub after the stop.
        assertNull(ControlPlaneStub.lastSpeedTest())
    }

    @Test
    fun nodeCertificateNotMatchingThePinFailsTheTest() {
        ControlPlaneStub.announceWrongNodeCertificate()
        val dialog = startTest()
        val message = "Сертификат ноды не совпадает с закреплённым SHA-256"
        waitFor { dialog.status() == message }
        // The error shown is also the error reported, so a failed certificate check still sends a
        // result.
        assertEquals(message, reportedClient()["error"])
    }
}
