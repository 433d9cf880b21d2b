/*
 * Keeps a generation counter behind a private lock, and every method reads or changes it inside
 * synchronized(lock) with any block running while the lock is held. Conditional methods compare
 * the caller's expected value first and return false or null on a mismatch, without running the
 * block.
 */
package pro.zallatia.vpn

internal class AccountSessionEpochGate {
    private val lock = Any()
    private var generation = 0L

    fun current(): Long = synchronized(lock) { generation }

    fun invalidate(block: () -> Unit = {}): Long = synchronized(lock) {
        // The increment comes before block, so if block throws, the generation stays raised
        // anyway.
        generation += 1L
        block()
        generation
    }

    fun invalidateIf(predicate: () -> Boolean, block: () -> Unit = {}): Boolean = synchronized(lock) {
        if (!predicate()) return@synchronized false
        generation += 1L
        block()
        true
    }

    fun invalidateIfCurrent(
        expected: Long,
        block: () -> Unit = {}
    ): Boolean = synchronized(lock) {
        if (expected != generation) return@synchronized false
        generation += 1L
        block()
        true
    }

    fun replace(block: () -> Unit): Long = invalidate(block)

    fun replaceIfCurrent(
        expected: Long,
        block: () -> Unit
    ): Long? = synchronized(lock) {
        if (expected != generation) return@synchronized null
        generation += 1L
        block()
        generation
    }

    fun runIfCurrent(expected: Long, block: () -> Unit): Boolean = synchronized(lock) {
        if (expected != generation) return@synchronized false
        block()
        true
    }

    fun isCurrent(expected: Long): Boolean = synchronized(lock) {
        expected == generation
    }
}
