package pro.zallatia.vpn

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object SupportTicketRepository {
    private val lock = Any()
    private var accountToken = ""
    private var etag = ""
    private var cached: List<ApiClient.SupportTicket> = emptyList()
    private var ready = false
    private var inFlight: FutureTask<List<ApiClient.SupportTicket>>? = null

    @Throws(InterruptedException::class, ExecutionException::class)
    fun refresh(gateway: String, token: String): List<ApiClient.SupportTicket> {
        val shouldRun: Boolean
        val task = synchronized(lock) {
            // A new token drops the etag, the cache and the previous account's running task, so
            // another account's tickets are never returned.
            if (accountToken != token) {
                accountToken = token
                etag = ""
                cached = emptyList()
                ready = false
                inFlight = null
            }
            val current = inFlight
            // Concurrent callers join the running task and wait for its result instead of starting
            // a second request.
            if (current != null) {
                shouldRun = false
                current
            } else {
                shouldRun = true
                // The etag is sent only when the cache is filled, so a not‑modified reply never
                // leaves an empty list in place.
                val requestEtag = if (ready) etag else ""
                FutureTask {
                    val response = ApiClient.fetchSupportTicketsConditional(gateway, token, requestEtag)
                    synchronized(lock) {
                        // Discards the response if the account changed while the request ran.
                        if (accountToken == token) {
                            if (!response.notModified) {
                                cached = response.tickets
                                ready = true
                            }
                            // A blank etag in the response keeps the previous one.
                            etag = response.etag.ifBlank { etag }
                        }
                    }
                    // After an account change the cache may hold the next account's tickets.
                    synchronized(lock) { if (accountToken == token) cached.toList() else emptyList() }
                }.also { task ->
                    inFlight = task
                }
            }
        }
        return try {
            // Only the creator runs the task; joiners block in get.
            if (shouldRun) task.run()
            task.get()
        } finally {
            // Clears only this task, leaving any newer in‑flight task intact.
            if (shouldRun) synchronized(lock) { if (inFlight === task) inFlight = null }
        }
    }

    fun invalidate(token: String? = null) = synchronized(lock) {
        if (token == null || accountToken == token) {
            etag = ""
            cached = emptyList()
            ready = false
            if (token == null) {
                accountToken = ""
            }
        }
    }
}
