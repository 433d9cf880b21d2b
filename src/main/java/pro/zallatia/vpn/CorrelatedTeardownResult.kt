/*
 * Outcome of one teardown, with an error message that may be null.
 */
package pro.zallatia.vpn

internal data class CorrelatedTeardownResult(val success: Boolean, val error: String?)
