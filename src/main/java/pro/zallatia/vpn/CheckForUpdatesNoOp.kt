package pro.zallatia.vpn


/**
 * Does nothing when invoked; fills a check-for-updates callback slot.
 */
private object CheckForUpdatesNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
