/*
 * Drives the promo-code dialog of MainActivity after a sign-in. preview opens the dialog, types a
 * code, presses the positive button and waits for the quote text. The tests then check the neutral
 * redeem button. A code not made redeemable must hide it. A code made redeemable must show it, and
 * redeeming must change both the quote text and the stored subscription expiry, then hide the
 * button.
 */
package pro.zallatia.vpn

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class PromoCodeTest {
    @Before
    fun signIn() {
        StubServer.start()
        StubServer.signIn(RuntimeEnvironment.getApplication())
    }

    private fun preview(code: String): Pair<AlertDialog, TextView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.promoButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The form is the LinearLayout holding the dialog's only EditText; child 0 is the code
        // field and child 1 the quote text.
        val form = dialog.viewsOf<EditText>().single().parent as LinearLayout
        (form.getChildAt(0) as EditText).setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val quote = form.getChildAt(1) as TextView
        waitFor { quote.text.isNotBlank() }
        return dialog to quote
    }

    @Test
    fun unpaidCodeShowsTheServerMessageAndOffersNoRedeem() {
        val dialog = preview("NOPE").first
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
    }

    @Test
    fun redeemableCodeIsRedeemedAndTheAccountRefreshed() {
        ControlPlaneStub.makePromoRedeemable("BONUS7", 7)
        val store = SecureStore(RuntimeEnvironment.getApplication())
        val before = store.loadSession()!!.subscriptionExpiresAt
        val (dialog, quote) = preview("BONUS7")
        val redeem = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(View.VISIBLE, redeem.visibility)
        val previewText = quote.text.toString()
        redeem.performClick()
        // Both changes are required, so a redrawn quote alone, or a refreshed session alone, does
        // not end the wait.
        waitFor { quote.text.toString() != previewText && store.loadSession()!!.subscriptionExpiresAt != before }
        assertEquals(View.GONE, redeem.visibility)
    }
}
