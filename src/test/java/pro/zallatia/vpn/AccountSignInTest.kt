/*
 * Tests signing in, registering and device reactivation through the account screen of
 * MainActivity. StubServer starts before each test, and each test creates its own accounts through
 * ControlPlaneStub. The signIn helper fills the login card and taps its button. Results are read
 * from SecureStore, toasts and views, with waitFor covering the network work. One test checks
 * controlHTTPSRoutePlan directly, without any screen.
 */
package pro.zallatia.vpn

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    @Before
    fun startServer() = StubServer.start()

    private fun accountScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ImageButton>(R.id.accountButton).performClick()
        return activity
    }

    /**
     * Also used a second time on the same activity after a reactivation, so it relies only on the
     * login card's current views.
     */
    private fun MainActivity.signIn(login: String, password: String) {
        findViewById<TextView>(R.id.loginEdit).text = login
        findViewById<TextView>(R.id.passwordEdit).text = password
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun signInStoresTheSessionAndListsItsServers() {
        ControlPlaneStub.createAccount("anna", "anna@example.test", "secret-1")
        val activity = accountScreen()
        activity.signIn("anna", "secret-1")
        // The server spinner appearing marks a finished sign-in; only then is the session read.
        waitFor { activity.findViewById<Spinner>(R.id.serverSpinner) != null }
        val session = SecureStore(activity).loadSession()!!
        assertTrue(session.raw.optString("account_token").isNotBlank())
        // "Автоматически" and the two servers of the stand-in.
        assertEquals(1 + session.servers.size, activity.findViewById<Spinner>(R.id.serverSpinner).adapter.count)
        assertEquals(2, session.servers.size)
    }

    @Test
    fun wrongPasswordIsReportedAsInvalidCredentials() {
        ControlPlaneStub.createAccount("anna", "anna@example.test", "secret-1")
        val activity = accountScreen()
        activity.signIn("anna", "wrong")
        // The toast may add details after a fixed prefix, so only its start is compared.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Неверный логин или пароль"))
        assertEquals(null, SecureStore(activity).loadSession())
    }

    @Test
    fun lastControlAttemptGoesThroughTheTunnelUnbound() {
        // No server or screen is involved: for the final attempt, with no stale binding before it,
        // the plan must use the VPN tunnel without binding to the physical network.
        val plan = controlHTTPSRoutePlan(CONTROL_HTTPS_MAX_ATTEMPTS, previousWasStaleBinding = false)
        assertEquals(ControlHTTPSRoute.VPN_TUNNEL, plan.route)
        assertFalse(plan.bindPhysicalNetwork)
    }

    /**
     * Opens the registration dialog from the register link, fills name, email, password and
     * confirmation, and taps the positive button. It returns the dialog so callers can check
     * whether it stayed open.
     */
    private fun registerDialog(activity: MainActivity, password: String, confirmation: String): AlertDialog {
        activity.findViewById<TextView>(R.id.registerLink).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.registerNameEdit)!!.text = "Boris"
        dialog.findViewById<TextView>(R.id.registerEmailEdit)!!.text = "boris@example.test"
        dialog.findViewById<TextView>(R.id.registerPasswordEdit)!!.text = password
        dialog.findViewById<TextView>(R.id.registerConfirmationEdit)!!.text = confirmation
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun registerConfirmationMismatchIsRefusedBeforeSending() {
        val activity = accountScreen()
        val dialog = registerDialog(activity, "secret-2", "secret-3")
        // The mismatch must already be reported when the click returns, before any request could
        // go out.
        assertEquals("Пароли не совпадают", dialog.findViewById<TextInputLayout>(R.id.registerConfirmationLayout)!!.error)
        assertTrue(dialog.isShowing)
        // Nothing was sent, so no server answer is shown.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // After the sleep and a looper pass, any answer would have been posted; the result view
        // staying hidden shows that none came.
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.registerResult).visibility)
    }

    @Test
    fun registeredAccountCanSignIn() {
        val activity = accountScreen()
        val dialog = registerDialog(activity, "secret-2", "secret-2")
        // A successful registration closes the dialog and fills the result text; the new account
        // must then sign in with the name entered in the dialog.
        waitFor { !dialog.isShowing }
        assertTrue(activity.findViewById<TextView>(R.id.registerResult).text.isNotBlank())
        activity.signIn("Boris", "secret-2")
        waitFor { SecureStore(activity).loadSession() != null }
    }

    /** Signs in to an account that asks this device to be confirmed by mail, until the app holds that state. */
    private fun signInRequiringReactivation(): MainActivity {
        ControlPlaneStub.createAccount("anna", "anna@example.test", "secret-1")
        ControlPlaneStub.requireDeviceReactivation("anna")
        val activity = accountScreen()
        activity.signIn("anna", "secret-1")
        // Polls until the stored account state reports a pending reactivation.
        waitFor { SecureStore(activity).reconcileAccountState().reactivation != null }
        return activity
    }

    @Test
    fun loginRequiringReactivationShowsTheReactivationStatus() {
        val activity = signInRequiringReactivation()
        val store = SecureStore(activity)
        // The expected title comes from deviceReactivationStatus applied to the stored
        // reactivation, so the test follows whatever text that function produces.
        val expected = deviceReactivationStatus(store.reconcileAccountState().reactivation!!)
        // Going back from the account screen shows the main status, which must carry that title.
        activity.findViewById<ImageButton>(R.id.accountBackButton).performClick()
        assertEquals(expected.title, activity.findViewById<TextView>(R.id.statusTitle).text.toString())
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmedReactivationSignsInAgain() {
        val activity = signInRequiringReactivation()
        val store = SecureStore(activity)
        // Once the server marks the reactivation as confirmed, the same credentials sign in again.
        // The pending reactivation must then be cleared and the status must show its idle title.
        ControlPlaneStub.confirmDeviceReactivation("anna")
        activity.signIn("anna", "secret-1")
        waitFor { store.loadSession() != null }
        assertNull(store.reconcileAccountState().reactivation)
        assertEquals("Отключено", activity.findViewById<TextView>(R.id.statusTitle).text.toString())
    }
}
