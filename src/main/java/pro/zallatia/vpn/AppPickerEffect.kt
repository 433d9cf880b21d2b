/*
 * Outcomes that AppPickerCoordinator returns to its caller; only Show carries data, the routing
 * mode to show.
 */
package pro.zallatia.vpn

internal sealed class AppPickerEffect {
    data class Show(val routingMode: String) : AppPickerEffect()
    object Ignore : AppPickerEffect()
    object WaitForLoad : AppPickerEffect()
    object Cancel : AppPickerEffect()
    object StartLoad : AppPickerEffect()
    object ShowError : AppPickerEffect()
}
