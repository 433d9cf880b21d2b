/*
 * Private data class pairing a maximumBytes count with a status string.
 */
package pro.zallatia.vpn

private data class PayloadResult(val maximumBytes: Long, val status: String)
