package pro.zallatia.vpn

/**
 * Groups the support ticket models. SupportTicketsResult carries the ticket list alongside its
 * ETag and a notModified flag, so both travel together as one value.
 */
class ApiClient {

    /**
     * One support ticket.
     */
    data class SupportTicket(
        val id: String,
        val number: String,
        val createdAt: String,
        val updatedAt: String,
        val status: String,
        val statusLabel: String,
        val description: String,
        val platform: String,
        val version: String,
        val hasScreenshot: Boolean,
        val messageCount: Int,
        val lastMessage: String,
        val lastAuthor: String,
        val lastAuthorName: String,
        val unread: Boolean,
        val unreadCount: Int,
        val needsReply: Boolean,
        val resolutionPending: Boolean
    )

    /** List of tickets together with its ETag. */
    data class SupportTicketsResult(
        val tickets: List<SupportTicket>,
        val etag: String,
        val notModified: Boolean
    )

}
