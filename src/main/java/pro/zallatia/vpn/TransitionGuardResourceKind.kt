/*
 * Tells a scoped guard lease apart from one published as a data-tunnel fallback.
 */
package pro.zallatia.vpn

internal enum class TransitionGuardResourceKind { SCOPED_GUARD, DATA_TUNNEL_FALLBACK }
