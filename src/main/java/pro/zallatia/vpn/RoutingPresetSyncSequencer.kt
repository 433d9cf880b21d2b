package pro.zallatia.vpn

class RoutingPresetSyncSequencer {
    /**
     * Private monitor, so only run takes it; a nested run on the same thread re-enters instead of
     * blocking.
     */
    private val lock = Any()

    // Runs the block while holding the lock, so calls never overlap.
    fun <T> run(block: () -> T): T = synchronized(lock) {
        block()
    }
}
