/*
 * Three-way result of an external IP comparison, including one that cannot decide.
 */
package pro.zallatia.vpn

enum class ExternalIPComparison {
    CHANGED,
    UNCHANGED,
    INCONCLUSIVE
}
