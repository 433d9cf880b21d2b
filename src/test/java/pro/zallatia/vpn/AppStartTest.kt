/*
 * Checks that starting MainActivity from the launcher intent, as a user would, shows a visible
 * connect button with its idle label.
 */
package pro.zallatia.vpn

import android.content.Intent
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherIntentOpensMainScreenWithConnectButton() {
        val app = RuntimeEnvironment.getApplication()
        // The !! throws here if the manifest declares no launcher activity for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val connect = activity.findViewById<Button>(R.id.connectButton)
        assertEquals(View.VISIBLE, connect.visibility)
        assertEquals("Подключиться", connect.text.toString())
    }
}
