/*
 * Three-way outcome of a pending record write, including a conflict.
 */
package pro.zallatia.vpn

internal enum class PendingRecordWriteResult { SUCCESS, CONFLICT, FAILURE }
