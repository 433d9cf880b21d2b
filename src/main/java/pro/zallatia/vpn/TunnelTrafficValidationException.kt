/*
 * Signals a tunnel traffic validation failure and can be caught as an IllegalStateException.
 */
package pro.zallatia.vpn

class TunnelTrafficValidationException(message: String) : IllegalStateException(message)
