package pro.zallatia.vpn

import kotlin.jvm.functions.Function0

/**
 * Does nothing when invoked; fills a check-for-updates callback slot.
 */
private object CheckForUpdatesNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
