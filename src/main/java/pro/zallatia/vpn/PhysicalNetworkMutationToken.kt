/*
 * Value holder for a network generation number, and equality compares only that number.
 */
package pro.zallatia.vpn

data class PhysicalNetworkMutationToken(val networkGeneration: Long)
