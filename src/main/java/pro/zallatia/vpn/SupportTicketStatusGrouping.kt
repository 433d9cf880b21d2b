/*
 * Groups support tickets by status for Grouping operations such as eachCount, asking the source
 * for a new iterator on each pass.
 */
package pro.zallatia.vpn

import kotlin.collections.Grouping

internal class SupportTicketStatusGrouping(
    private val source: Iterable<ApiClient.SupportTicket>
) : Grouping<ApiClient.SupportTicket, String> {
    override fun sourceIterator(): Iterator<ApiClient.SupportTicket> =
        source.iterator()

    /**
     * Blank statuses fall under the key "unknown".
     */
    override fun keyOf(element: ApiClient.SupportTicket): String =
        element.status.ifBlank { "unknown" }
}
