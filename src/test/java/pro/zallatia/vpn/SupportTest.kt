/*
 * Drives the support dialogs of MainActivity after a sign-in with notification permission granted.
 * latestDialog waits for the newest showing AlertDialog with a given title, and newRequestDialog
 * opens support and then a new request. sendRequest types a description, sends it and waits for
 * the reopened support list. Tests check the stored ticket, a reply notification raised by
 * SupportUpdateWorker, and the refusal of a large screenshot.
 */
package pro.zallatia.vpn

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.controlplane.ControlPlaneStub

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance and set up in newRequestDialog. It is reused so a
     * notification's intent reaches the same activity through newIntent.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Before
    fun signedIn() {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StubServer.signIn(app)
    }

    private fun latestDialog(title: String): AlertDialog {
        val dialog = { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Buttons are skipped because a Button is a TextView and its label could match the title
        // text.
        waitFor { dialog()?.takeIf { it.isShowing }?.viewsOf<TextView>()?.any { it !is Button && it.text == title } == true }
        return dialog()!!
    }

    private fun newRequestDialog(): AlertDialog {
        val activity = controller.setup().get()
        activity.findViewById<ImageButton>(R.id.supportButton).performClick()
        latestDialog("Поддержка").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return latestDialog("Новая заявка")
    }

    private fun sendRequest(): AlertDialog {
        val dialog = newRequestDialog()
        dialog.viewsOf<TextInputEditText>().single().setText("Не подключается")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ControlPlaneStub.supportTickets().isNotEmpty() }
        // The receipt reopens support with the new ticket listed.
        waitFor { latestDialog("Поддержка").viewsOf<TextView>().any { "Не подключается" in it.text } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun newRequestReachesTheStandInWithTheLogAndIsListed() {
        sendRequest()
        val ticket = ControlPlaneStub.supportTickets().single()
        assertEquals("Не подключается", ticket["description"])
        assertTrue((ticket["log"] as String).isNotBlank())
    }

    @Test
    fun supportReplyIsNotifiedAndTheNotificationOpensSupport() {
        sendRequest().dismiss()
        ControlPlaneStub.addSupportReply(ControlPlaneStub.supportTickets().single()["id"] as String, "Проверьте сеть", false)
        // The worker is built and run synchronously rather than scheduled, so its notification
        // exists when doWork returns.
        val worker = TestListenableWorkerBuilder<SupportUpdateWorker>(app).build()
        runBlocking { worker.doWork() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        // The content intent's saved Intent is sent to the activity already built, as a tap on the
        // notification would.
        controller.newIntent(shadowOf(notifications.single().contentIntent).savedIntent)
        waitFor { latestDialog("Поддержка").viewsOf<TextView>().any { "Проверьте сеть" in it.text } }
        val badge = controller.get().findViewById<TextView>(R.id.supportBadge)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("1", badge.text.toString())
    }

    @Test
    fun screenshotOverTheLimitIsRefused() {
        val dialog = newRequestDialog()
        dialog.viewsOf<Button>().first { it.text == "Прикрепить скриншот" }.performClick()
        val uri = Uri.parse("content://pictures/large.png")
        // 3,145,729 bytes is 3 × 1,048,576 + 1, one byte past 3 MiB. The stream is registered
        // before the picker result so the activity can read it.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(3_145_729)))
        // The picker was started for a result; answering its intent with RESULT_OK and the uri
        // acts as the user choosing the file.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        waitFor { dialog.viewsOf<TextView>().any { it.text == "Скриншот больше 3 МБ. Выберите изображение поменьше." } }
    }
}
