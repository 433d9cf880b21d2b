package pro.zallatia.vpn

import kotlin.jvm.functions.Function0

/**
 * Same shape as CleanedMutationRunner, kept as a separate type for discarded mutations.
 */
private class DiscardedMutationRunner(
    private val mutation: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        mutation()
    }
}
