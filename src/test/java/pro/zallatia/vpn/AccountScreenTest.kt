/*
 * Tests the account screen of MainActivity against StubServer. Every test starts signed in, keeps
 * the issued account token, and opens the screen through the account button. The tests cover the
 * device list and detaching another device, a password change with a wrong and then a right
 * current password, switching account, the periodic session refresh, and the sign-out after a
 * revoked token. Results are read back through SecureStore and the views, and waitFor covers the
 * work done off the main thread.
 */
package pro.zallatia.vpn

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The token from sign-in; later it shows whether a password change replaced the stored
     * session.
     */
    private lateinit var token: String

    @Before
    fun signIn() {
        StubServer.start()
        // Runs before every test, so each test begins with a stored session for the same account.
        token = StubServer.signIn(app).raw.getString("account_token")
    }

    private fun accountScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ImageButton>(R.id.accountButton).performClick()
        return activity
    }

    /**
     * The tests read this container's child count as the number of listed devices.
     */
    private fun MainActivity.devices() = findViewById<LinearLayout>(R.id.accountDevicesContainer)

    @Test
    fun overviewListsTheAccountAndDetachesTheOtherDevice() {
        // A second device of the same account, signed in elsewhere.
        val otherKey = Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
        // Signing in with a different key and device id gives the account two devices, so the list
        // is expected to show two rows.
        ApiClient.login(CONTROL_PLANE_GATEWAY, "anna", "secret-1", otherKey, "00000000-0000-4000-8000-000000000002", DeviceChannelLoginOptions())
        val activity = accountScreen()
        waitFor { activity.devices().childCount == 2 }
        assertEquals("anna", activity.findViewById<TextView>(R.id.accountNameValue).text.toString())
        // Only the other device's row carries a button, so single fails if that button is missing
        // or if the current device gets one too.
        val other = descendants(activity.devices()).filterIsInstance<Button>().single()
        other.performClick()
        waitFor { activity.devices().childCount == 1 }
    }

    @Test
    fun wrongCurrentPasswordKeepsTheOldToken() {
        val activity = accountScreen()
        activity.findViewById<Button>(R.id.changePasswordButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = dialog.viewsOf<TextInputLayout>()
        // The three fields are filled in layout order: the current password, then the new password
        // and its confirmation.
        listOf("wrong", "secret-2", "secret-2").forEachIndexed { index, value -> fields[index].editText!!.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // An error on the first field means the server refused the current password; the stored
        // token must then stay unchanged.
        waitFor { fields[0].error != null }
        assertEquals(token, SecureStore(app).loadSession()!!.raw.getString("account_token"))
    }

    @Test
    fun changedPasswordIsRemembered() {
        val store = SecureStore(app)
        // The credentials are stored alongside the session, so the test can check that the new
        // password replaces the remembered one.
        store.saveAuthenticatedAccountState(store.loadSession()!!.raw, SecureStore.Credentials("anna", "secret-1"), true)
        val activity = accountScreen()
        // The screen's own first calls with the old token are answered before the change revokes it.
        waitFor { activity.findViewById<TextView>(R.id.accountNameValue).text.toString() == "anna" }
        activity.findViewById<Button>(R.id.changePasswordButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = dialog.viewsOf<TextInputLayout>()
        listOf("secret-1", "secret-2", "secret-2").forEachIndexed { index, value -> fields[index].editText!!.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Once the dialog closes, both the remembered password and the account token must have
        // changed.
        waitFor { !dialog.isShowing }
        assertEquals("secret-2", store.loadCredentials()!!.password)
        assertNotEquals(token, store.loadSession()!!.raw.getString("account_token"))
    }

    @Test
    fun switchAccountReturnsToTheLoginCard() {
        val activity = accountScreen()
        activity.findViewById<Button>(R.id.switchAccountButton).performClick()
        // Nothing is awaited here, so the click itself must show the login card and clear the
        // session.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginCard).visibility)
        assertEquals(null, SecureStore(app).loadSession())
    }

    @Test
    fun sessionIsRefreshedWhileTheScreenIsShown() {
        // Access is turned off before the screen starts, so the first refresh stores false. It is
        // then turned back on, and advancing the main looper by five minutes must cause another
        // refresh that stores true.
        ControlPlaneStub.setVpnAccess("anna", false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { !SecureStore(app).loadSession()!!.vpnAccess }
        ControlPlaneStub.setVpnAccess("anna", true)
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        waitFor { SecureStore(app).loadSession()!!.vpnAccess }
    }

    @Test
    fun revokedTokenMakesTheBackgroundCheckSignOut() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ControlPlaneStub.revokeAllSessions("anna")
        (app as ZallaTiaApplication).requestAccountCheck("test")
        waitFor(40_000) { SecureStore(app).loadSession() == null }
        waitFor { activity.findViewById<TextView>(R.id.statusTitle).text.toString() == "Устройство удалено из аккаунта" }
    }
}
