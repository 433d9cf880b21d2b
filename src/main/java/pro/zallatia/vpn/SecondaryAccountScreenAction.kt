/*
 * Three account-screen outcomes: continue, device reactivation, or expired session.
 */
package pro.zallatia.vpn

internal enum class SecondaryAccountScreenAction {
  CONTINUE,
  DEVICE_REACTIVATION,
  SESSION_EXPIRED,
}
