/*
 * Opens settings from the main screen's settings button, then builds SettingsActivity from the
 * recorded intent, since Robolectric records startActivity without launching it. Saving a primary
 * DNS with a 999 octet, above the 255 an IPv4 octet allows, must show the DNS error dialog and
 * keep the activity open.
 */
package pro.zallatia.vpn

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun settingsOpenFromMainScreenAndRefuseAnInvalidDns() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ImageButton>(R.id.settingsButton).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, opened.component?.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        settings.findViewById<EditText>(R.id.dnsPrimaryEdit).setText("999.1.1.1")
        settings.findViewById<Button>(R.id.saveButton).performClick()
        // Runs the main looper's pending tasks so the error dialog exists before it is read.
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Укажите корректные IP-адреса DNS.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(settings.isFinishing)
    }
}
