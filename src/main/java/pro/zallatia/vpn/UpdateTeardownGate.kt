/*
 * Tracks at most one pending teardown request by id and turns its completion or timeout into an
 * UpdateTeardownOutcome. Calls carrying any other id come back IGNORED.
 */
package pro.zallatia.vpn

internal class UpdateTeardownGate {
    var pendingRequestId: Long? = null
        private set

    fun begin(requestId: Long): Boolean {
        // A second begin while one is pending returns false and keeps the first id.
        if (pendingRequestId != null) return false
        pendingRequestId = requestId
        return true
    }

    fun complete(requestId: Long, success: Boolean): UpdateTeardownOutcome {
        // Clearing only on a matching id means a late completion after timeout or cancel is
        // IGNORED.
        if (pendingRequestId != requestId) return UpdateTeardownOutcome.IGNORED
        pendingRequestId = null
        return if (success) {
            UpdateTeardownOutcome.VERIFY_UPDATE
        } else {
            UpdateTeardownOutcome.TEARDOWN_FAILED
        }
    }

    fun timeout(requestId: Long): UpdateTeardownOutcome {
        if (pendingRequestId != requestId) return UpdateTeardownOutcome.IGNORED
        pendingRequestId = null
        return UpdateTeardownOutcome.TIMED_OUT
    }

    fun cancel() {
        pendingRequestId = null
    }
}
