/*
 * Enumerates the three kinds of durable account state a choice can settle on.
 */
package pro.zallatia.vpn

internal enum class DurableAccountStateChoice {
    REACTIVATION,
    SESSION,
    EMPTY
}
