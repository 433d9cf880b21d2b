/*
 * Progress callback that discards every speed-test update it receives.
 */
package pro.zallatia.vpn

internal object NoopSpeedTestProgress : (AndroidSpeedTestProgress) -> Unit {
    override fun invoke(progress: AndroidSpeedTestProgress) = Unit
}
