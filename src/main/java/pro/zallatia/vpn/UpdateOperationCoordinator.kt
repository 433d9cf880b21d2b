/*
 * Guards a single artifact of type T against stale asynchronous work with a generation counter.
 * begin hands out a token for the current generation. publish, clear, isCurrent and runIfCurrent
 * act only while that token matches and the coordinator is active. For example, begin returns
 * Token(1), then invalidate moves the generation to 2, and a later publish with Token(1) returns
 * false without storing.
 */
package pro.zallatia.vpn

internal class UpdateOperationCoordinator<T : Any> {
    data class Token(val generation: Long)

    private var generation = 0L
    private var artifact: T? = null
    private var active = true

    @Synchronized
    fun begin(): Token {
        generation += 1
        return Token(generation)
    }

    @Synchronized
    fun invalidate() {
        generation += 1
    }

    @Synchronized
    fun restoreForRetry(value: T): Boolean {
        generation += 1
        // The generation is bumped before this check, so pending tokens go stale even when restore
        // is refused.
        if (!active) return false
        artifact = value
        return true
    }

    @Synchronized
    fun deactivate() {
        generation += 1
        // Permanent, since nothing sets active back to true; every later publish, clear and
        // restore returns false.
        active = false
    }

    @Synchronized
    fun current(): T? = artifact

    @Synchronized
    fun publish(token: Token, value: T): Boolean {
        if (!active || token.generation != generation) return false
        artifact = value
        return true
    }

    @Synchronized
    fun clear(token: Token): Boolean {
        if (!active || token.generation != generation) return false
        artifact = null
        return true
    }

    @Synchronized
    fun isCurrent(token: Token, expected: T): Boolean {
        return active && token.generation == generation && artifact === expected
    }

    @Synchronized
    fun clearIfCurrent(expected: T): Boolean {
        // Ignores the generation and compares by reference, so it needs no token.
        if (!active || artifact !== expected) return false
        artifact = null
        return true
    }

    /**
     * The action runs while holding the monitor, so the generation cannot change during it.
     */
    fun <R> runIfCurrent(token: Token, action: () -> R): R? = synchronized(this) {
        if (active && token.generation == generation) action() else null
    }
}
