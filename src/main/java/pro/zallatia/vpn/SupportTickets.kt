package pro.zallatia.vpn

/**
 * Keeps the first ticket per id. It hides resolved tickets unless a resolution is pending; the
 * status match ignores case and surrounding spaces.
 */
fun visibleSupportTickets(tickets: List<ApiClient.SupportTicket>): List<ApiClient.SupportTicket> =
    tickets
        .distinctBy { ticket -> ticket.id }
        .filterNot { ticket -> ticket.status.trim().equals("resolved", ignoreCase = true) && !ticket.resolutionPending }

/**
 * Negative unread counts add zero.
 */
fun visibleSupportUnreadCount(tickets: List<ApiClient.SupportTicket>): Int =
    visibleSupportTickets(tickets).sumOf { ticket -> ticket.unreadCount.coerceAtLeast(0) }
