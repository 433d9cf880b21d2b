/*
 * Applies compare-and-set transitions to one string slot whose storage the caller supplies as
 * lambdas. The caller owns persistence, and this class owns ordering. Each method runs its whole
 * read-check-write sequence inside synchronized on one private lock. That lock only excludes
 * callers that share the same instance.
 */
package pro.zallatia.vpn

/**
 * Compare-and-set transitions on the single pending update record, all
 * serialized under one lock.
 */
internal class PendingUpdateRecordCoordinator {
    private val lock = Any()

    fun <T> serialized(action: () -> T): T = synchronized(lock) { action() }

    fun claim(
        read: () -> String?,
        canWrite: () -> Boolean,
        write: (String) -> Boolean,
        clear: () -> Unit,
        replacement: String
    ): PendingRecordWriteResult = synchronized(lock) {
        when {
            // Any existing record counts as a conflict, even one identical to replacement, so
            // claim never overwrites.
            read() != null -> PendingRecordWriteResult.CONFLICT
            !canWrite() -> PendingRecordWriteResult.FAILURE
            write(replacement) -> PendingRecordWriteResult.SUCCESS
            else -> {
                // Roll back a write that landed even though it reported failure.
                if (read() == replacement) clear()
                PendingRecordWriteResult.FAILURE
            }
        }
    }

    fun replace(
        read: () -> String?,
        canWrite: () -> Boolean,
        write: (String) -> Boolean,
        expected: String,
        replacement: String
    ): PendingRecordWriteResult = synchronized(lock) {
        when {
            // A missing record reads as null and so differs from expected, which means replacing
            // an absent record yields CONFLICT.
            read() != expected -> PendingRecordWriteResult.CONFLICT
            !canWrite() -> PendingRecordWriteResult.FAILURE
            write(replacement) -> PendingRecordWriteResult.SUCCESS
            else -> {
                // Restore the expected record if the failed write still landed.
                if (read() == replacement) write(expected)
                PendingRecordWriteResult.FAILURE
            }
        }
    }

    fun clearIfOwned(
        read: () -> String?,
        clear: () -> Boolean,
        expected: String,
        beforeClear: () -> Unit = {}
    ): PendingRecordClearResult = synchronized(lock) {
        // The first argument records whether the stored value matched, and the second is clear's
        // outcome. Both are false on a mismatch, because clear is then never attempted.
        if (read() != expected) PendingRecordClearResult(false, false)
        else {
            beforeClear()
            PendingRecordClearResult(true, clear())
        }
    }

    /**
     * Null comes back both when a record exists and when action itself returns null, so callers
     * cannot tell these cases apart.
     */
    fun <T> runIfEmpty(read: () -> String?, action: () -> T): T? =
        synchronized(lock) { if (read() != null) null else action() }
}
