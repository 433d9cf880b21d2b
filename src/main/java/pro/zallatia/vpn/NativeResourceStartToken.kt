/*
 * Data class holding one sequence number; equality compares only that number.
 */
package pro.zallatia.vpn

internal data class NativeResourceStartToken(val sequence: Long)
