/*
 * Checks how SettingsActivity saves and refuses drafts, with ControlPlaneStub restarted before
 * each test. open builds a new activity, and text types into a field. save clicks save, runs the
 * main looper and returns the latest dialog or null; title reads that dialog's title. An accepted
 * save finishes the activity. A refused one leaves it open with a dialog titled after the failing
 * section. Persistence is checked by reopening the screen or by reading AppSettings directly.
 */
package pro.zallatia.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = StubServer.start()

    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * The token comes from the raw login response and is what the preset syncs below are called
     * with.
     */
    private fun signIn(): String = StubServer.signIn(app).raw.getString("account_token")

    private fun SettingsActivity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun SettingsActivity.save(): AlertDialog? {
        findViewById<Button>(R.id.saveButton).performClick()
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun title(dialog: AlertDialog?) = dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun savedDnsAndSplitTunnellingAreKeptOnReopen() {
        // One launcher activity with a fixed label, so the app picker has a known package to
        // select.
        val maps = ResolveInfo().apply {
            nonLocalizedLabel = "Карты"
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.maps"; name = "org.example.maps.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.maps" }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maps)
        val settings = open()
        settings.text(R.id.dnsPrimaryEdit, "9.9.9.9")
        settings.findViewById<CompoundButton>(R.id.splitTunnelingSwitch).isChecked = true
        settings.findViewById<CompoundButton>(R.id.onlySelectedRadio).isChecked = true
        settings.findViewById<Button>(R.id.selectAppsButton).performClick()
        // The picker may not be showing right after the click, so the test polls until it is.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val list = picker.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ListView
        // The row is found by package name, so its index does not depend on where the picker
        // places it.
        val row = (0 until list.count).first { (list.adapter.getItem(it) as SettingsActivity.AppChoice).packageName == "org.example.maps" }
        list.performItemClick(list, row, 0)
        // The row's icon comes from AppIconLoader (the placeholder is shown until then).
        list.adapter.getView(row, null, list)
        // Waits until the loaded icon is in the activity's cache, so the load started by getView
        // has finished before the picker closes.
        waitFor { settings.appIconCache.get("org.example.maps") != null }
        picker.dismiss()
        // Typed in mixed case; the reopened screen must show it lower-cased.
        settings.text(R.id.domainsEdit, "Example.com")
        settings.save()
        assertTrue(settings.isFinishing)

        val reopened = open()
        assertEquals("9.9.9.9", reopened.findViewById<EditText>(R.id.dnsPrimaryEdit).text.toString())
        assertTrue(reopened.findViewById<CompoundButton>(R.id.splitTunnelingSwitch).isChecked)
        assertTrue(reopened.findViewById<CompoundButton>(R.id.onlySelectedRadio).isChecked)
        assertEquals("Выбрано приложений: 1", reopened.findViewById<TextView>(R.id.appsSummary).text.toString())
        assertEquals("example.com", reopened.findViewById<EditText>(R.id.domainsEdit).text.toString())
    }

    @Test
    fun invalidDomainIsRefusedNamingTheMode() {
        val settings = open()
        // Only the switch is turned on and the radio is left alone, so the expected title names
        // the mode in force by default.
        settings.findViewById<CompoundButton>(R.id.splitTunnelingSwitch).isChecked = true
        settings.text(R.id.domainsEdit, "bad domain")
        assertEquals("Сайты · Исключения из VPN", title(settings.save()))
        assertFalse(settings.isFinishing)
    }

    @Test
    fun onlySelectedWithNothingSelectedIsRefused() {
        val settings = open()
        settings.findViewById<CompoundButton>(R.id.splitTunnelingSwitch).isChecked = true
        settings.findViewById<CompoundButton>(R.id.onlySelectedRadio).isChecked = true
        assertEquals("Раздельное туннелирование", title(settings.save()))
        assertFalse(settings.isFinishing)
        // The refused save stored nothing, so split tunnelling is still off.
        assertFalse(AppSettings(app).splitTunnelingEnabled)
    }

    @Test
    fun sendDiagnosticsShowsTheServersId() {
        signIn()
        val settings = open()
        settings.findViewById<Button>(R.id.sendDiagnosticsButton).performClick()
        // Both halves are needed: the upload reaching ControlPlaneStub, and the button enabled
        // again, which marks the send as finished on screen.
        waitFor { ControlPlaneStub.diagnostics().isNotEmpty() && settings.findViewById<Button>(R.id.sendDiagnosticsButton).isEnabled }
        // Exactly one upload must exist; its key is the id ControlPlaneStub assigned and its value
        // the log.
        val (id, log) = ControlPlaneStub.diagnostics().entries.single()
        assertTrue(log.contains("upload requested"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Журнал отправлен. Номер: $id", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun presetSyncDuringEditingMakesSaveRefuseTheDraft() {
        val token = signIn()
        // The first sync stores presets before the screen opens, so the second sync below is a
        // change seen during editing.
        RoutingPresetRepository.syncForRunningTunnel(app, CONTROL_PLANE_GATEWAY, token)
        val settings = open()
        settings.text(R.id.domainsEdit, "example.com")
        // The main screen's periodic sync runs while the draft is being edited.
        ControlPlaneStub.setRoutingPresets("""{"revision":"2","presets":[{"id":"video","name":"Видео","modes":["all_except"],"domains":["youtube.com"]}]}""")
        RoutingPresetRepository.syncForRunningTunnel(app, CONTROL_PLANE_GATEWAY, token)
        // Save is refused with the preset-update title. The draft's domains are cleared, and the
        // stored exclusions stay empty.
        assertEquals("Пресеты маршрутизации обновлены", title(settings.save()))
        assertFalse(settings.isFinishing)
        assertEquals("", settings.findViewById<EditText>(R.id.domainsEdit).text.toString())
        assertTrue(AppSettings(app).excludedDomains.isEmpty())
    }
}
