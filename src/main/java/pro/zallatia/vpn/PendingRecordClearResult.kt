/*
 * Two flags giving the ownership and persistence outcome of a clear.
 */
package pro.zallatia.vpn

internal data class PendingRecordClearResult(
    val owned: Boolean,
    val persisted: Boolean,
)
