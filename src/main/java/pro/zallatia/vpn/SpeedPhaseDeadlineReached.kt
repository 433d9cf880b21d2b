/*
 * Exception with no message or cause, signalling a reached deadline.
 */
package pro.zallatia.vpn

internal class SpeedPhaseDeadlineReached : Exception()
