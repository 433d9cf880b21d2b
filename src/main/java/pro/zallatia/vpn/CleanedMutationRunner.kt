package pro.zallatia.vpn

import kotlin.jvm.functions.Function0

/**
 * Runs the wrapped mutation once per invoke and returns nothing itself.
 */
private class CleanedMutationRunner(
    private val mutation: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        mutation()
    }
}
