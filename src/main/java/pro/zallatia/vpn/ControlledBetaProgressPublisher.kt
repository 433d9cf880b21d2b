/*
 * Forwards each speed-test progress update to the activity, together with the dialog, views and
 * cancellation handle it was built with. The test ID is read from the start record on every call.
 */
package pro.zallatia.vpn

import androidx.appcompat.app.AlertDialog

internal class ControlledBetaProgressPublisher(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val views: MainActivity.ControlledSpeedTestViews,
    private val cancellation: SpeedTestCancellation,
    private val start: SpeedTestStart
) : Function1<AndroidSpeedTestProgress, Unit> {
    override fun invoke(progress: AndroidSpeedTestProgress) {
        activity.publishControlledBetaSpeedTestProgress(
            dialog,
            views,
            cancellation,
            start.testID,
            progress
        )
    }
}
