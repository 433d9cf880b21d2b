/*
 * Runs read, and on null generate then persist, under one lock, so concurrent resolve calls on an
 * instance don't interleave.
 */
package pro.zallatia.vpn

internal class InstallationIdCoordinator {
    private val lock = Any()

    fun resolve(
        read: () -> String?,
        generate: () -> String,
        persist: (String) -> Unit
    ): String = synchronized(lock) {
        read() ?: generate().also(persist)
    }
}
