package pro.zallatia.vpn

import android.net.Network
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

class ApiClient {
    data class RegistrationResult(
        val message: String,
        val deliveryID: String,
    )

    data class MailDeliveryStatus(
        val state: String,
        val message: String,
    )

    data class RoutingPresetsResult(
        val body: String,
        val etag: String,
        val notModified: Boolean,
    )

    /**
     * The generated equals and hashCode compare bytes by array identity, not content, so two
     * screenshots holding identical data are unequal unless they share the same array.
     */
    data class SupportScreenshot(
        val name: String,
        val mimeType: String,
        val bytes: ByteArray,
    )

    data class SupportThread(
        val ticket: SupportTicket,
        val messages: List<SupportMessage>,
    )

    data class SupportMessage(
        val id: String,
        val createdAt: String,
        val authorType: String,
        val authorName: String,
        val text: String,
    )

    data class SupportReceipt(
        val id: String,
        val number: String,
    )

    private data class HTTPSRoute(
        val connection: HttpsURLConnection,
        val physicalNetwork: Network?,
        val physicalFingerprint: String,
        val originalHost: String,
        val address: InetAddress?,
    )

}
