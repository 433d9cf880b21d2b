/*
 * Drives the whole app once under Robolectric with native graphics. It starts ControlPlaneStub
 * with one account and launches MainActivity from the launcher intent. It then signs in, connects,
 * and visits the account screen, three dialogs and the settings screen. Every step ends in shot,
 * which settles the main looper, draws a view into a bitmap and writes a PNG. The steps must run
 * in this order, because each one relies on what the previous one left behind, such as the session
 * the connect button needs.
 */
package pro.zallatia.vpn

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.controlplane.ControlPlaneStub

/**
 * The start command (see README): starts the app under Robolectric as a user starts it, from the
 * launcher intent, opens each screen the main screen links to, and writes a screenshot of each to
 * target/screens/. The control-plane stand-in runs beside it, so the app signs in and connects.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class StartApp {
    /**
     * Created at construction, so the directory exists before the first shot writes into it;
     * mkdirs just returns false when the directory is already there.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    private fun shot(view: View, name: String) {
        // Runs the pending main-looper work first, so the drawn view is laid out and shows the
        // latest state; a view with zero width or height would make createBitmap throw.
        ShadowLooper.idleMainLooper()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream even
        // if compress throws.
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screens/$name.png")
    }

    private fun shot(activity: Activity, name: String) = shot(activity.window.decorView, name)

    private fun shot(dialog: Dialog, name: String) {
        // Dismissing after the shot matters for the next dialog: until a new dialog shows, the
        // latest dialog stays this one with isShowing false, so the next waitFor keeps waiting.
        shot(dialog.window!!.decorView, name)
        dialog.dismiss()
    }

    @Test
    fun start() {
        ControlPlaneStub.start()
        // This login and password are typed into the sign-in form below.
        ControlPlaneStub.createAccount("demo", "demo@example.test", "demo-password")
        val app = RuntimeEnvironment.getApplication()
        // A device creates the manifest's providers (WorkManager's start-up) with the process;
        // Robolectric only on first use.
        app.contentResolver.acquireContentProviderClient("pro.zallatia.vpn.androidx-startup")?.close()
        // The user's consent to the VPN, which the system's dialog would give.
        ShadowVpnService.setPrepareResult(null)
        // The intent comes from the manifest's launcher entry; the !! throws if the package
        // declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shot(main, "01-main")

        main.findViewById<ImageButton>(R.id.accountButton).performClick()
        shot(main, "02-account-sign-in")
        main.findViewById<TextView>(R.id.loginEdit).text = "demo"
        main.findViewById<TextView>(R.id.passwordEdit).text = "demo-password"
        main.findViewById<Button>(R.id.loginButton).performClick()
        // Sign-in finishes asynchronously, so the view lookup is repeated until the signed-in
        // layout contains the connect button.
        waitFor { main.findViewById<View>(R.id.connectButton) != null }
        shot(main, "03-main-signed-in")

        main.findViewById<View>(R.id.connectButton).performClick()
        val title = main.findViewById<TextView>(R.id.statusTitle)
        // Up to 60 seconds are allowed, and either final title ends the wait, so a failed
        // connection still gets a screenshot; the file name then records
        // ZallaTiaVpnService.CURRENT_STATE.
        waitFor(60_000) { title.text.toString() in setOf("Подключено", "Ошибка подключения") }
        shot(main, "04-main-${ZallaTiaVpnService.CURRENT_STATE}")

        main.findViewById<ImageButton>(R.id.accountButton).performClick()
        // The account name shows only once the account data has loaded.
        waitFor { main.findViewById<TextView>(R.id.accountNameValue).text.toString() == "demo" }
        shot(main, "05-account")
        main.findViewById<View>(R.id.accountBackButton).performClick()

        // Each button must open a dialog; the pairs fix both the order of the visits and the file
        // names.
        listOf(R.id.promoButton to "06-promo", R.id.supportButton to "07-support", R.id.speedTestButton to "08-speed-test")
            .forEach { (button, name) ->
                main.findViewById<View>(button).performClick()
                waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
                shot(org.robolectric.shadows.ShadowDialog.getLatestDialog(), name)
            }

        main.findViewById<ImageButton>(R.id.settingsButton).performClick()
        // Robolectric doesn't start activities by itself, so the intent the settings button sent
        // is taken from the shadow and used to build SettingsActivity.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shot(settings, "09-settings")
    }
}
