/*
 * Carries the HTTP status and an optional server error code with the message; open for
 * subclassing.
 */
package pro.zallatia.vpn

open class ApiException(val status: Int, message: String, val code: String = "") : Exception(message)
