/*
 * Tests the in-app update path against ControlPlaneStub. A published version shows a card on the
 * main screen, and tapping the card downloads the APK into files/updates. The tests cover three
 * cases: a file that passes its check goes to the installer only after the VPN is off, a file with
 * the wrong digest is deleted, and a pending record older than a day is dropped at start-up.
 * PendingUpdateArtifactStore holds that record, which ties the file to its manifest and its phase.
 */
package pro.zallatia.vpn

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The path where the downloaded file is expected; AppUpdateWorker.updateFileName builds the
     * file name from the version.
     */
    private val apk = File(app.filesDir, "updates/" + AppUpdateWorker.updateFileName("1.0.67"))

    @Before
    fun setUp() {
        StubServer.start()
    }

    /** Starts the main screen, waits for the card and taps its button. */
    private fun tapUpdate(): MainActivity {
        // Waits until the update check shows the card, then checks that the card names the
        // published version before tapping.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.updateCard).visibility == View.VISIBLE }
        assertEquals("Доступна новая версия 1.0.67", activity.findViewById<TextView>(R.id.updateText).text.toString())
        activity.findViewById<Button>(R.id.updateButton).performClick()
        return activity
    }

    @Test
    fun newerVersionIsHandedToInstallerOnceVpnIsDownAndConnectWaitsForIt() {
        ControlPlaneStub.publishUpdate("1.0.67")
        // The VPN is meant to be on, so the install must first turn it off.
        ConnectionPrefs(app).desiredActive = true
        val activity = tapUpdate()
        // peekNextStartedActivity leaves the intent in place, so it can be taken below for the
        // checks.
        waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The VPN was asked down first, and the install waited until it was.
        assertFalse(ConnectionPrefs(app).desiredActive)
        val install = shadowOf(activity).nextStartedActivity
        // The file lies in private storage, so the installer gets a FileProvider content URI
        // together with read permission.
        assertEquals(FileProvider.getUriForFile(app, "pro.zallatia.vpn.fileprovider", apk), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.isFile)
        assertEquals("VPN отключён", activity.findViewById<Button>(R.id.connectButton).text.toString())
        // Until the install restarts the app, a connect tap changes nothing and says why.
        ShadowVpnService.setPrepareResult(null)
        activity.findViewById<Button>(R.id.connectButton).performClick()
        assertFalse(ConnectionPrefs(app).desiredActive)
        assertEquals("Подключение недоступно: устанавливается обновление.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun apkWithAnotherDigestIsRefusedAndDeleted() {
        ControlPlaneStub.publishUpdate("1.0.67")
        // After this call, the published digest no longer matches the file's bytes.
        ControlPlaneStub.corruptUpdateDigest()
        val activity = tapUpdate()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Загруженный файл не совпадает") == true }
        assertFalse(apk.exists())
        assertNull(shadowOf(activity).nextStartedActivity)
        // A refused file leaves no pending record, so a restart has nothing to resume.
        assertNull(PendingUpdateArtifactStore.read(app))
    }

    @Test
    fun pendingRecordOlderThanADayIsDroppedOnRestart() {
        apk.parentFile!!.mkdirs()
        apk.writeBytes(ByteArray(16))
        // The size of 16 matches the bytes written above.
        val manifest = UpdateManifest("1.0.67", true, true, false, "", 16, "0".repeat(64), "/android/a.apk")
        // Twenty-five hours back, one hour past a day: 25 × 60 × 60 × 1000 ms.
        val dayAndHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        val record = PersistedPendingUpdate(1, manifest, apk, PendingUpdatePhase.AWAITING_TEARDOWN, dayAndHourAgo)
        // The record is claimed directly, as if an earlier run had left it waiting for the VPN to
        // go down.
        assertEquals(PendingRecordWriteResult.SUCCESS, PendingUpdateArtifactStore.claim(app, encodePendingUpdate(record), apk))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Nothing is awaited here, so the record and the file must already be gone when setup
        // returns.
        assertNull(PendingUpdateArtifactStore.read(app))
        assertFalse(apk.exists())
    }
}
