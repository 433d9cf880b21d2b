/*
 * Handles a support receipt by calling the activity's openSupport, and ignores the receipt's
 * contents.
 */
package pro.zallatia.vpn


internal class SupportReceiptOpenSupport(
    private val activity: MainActivity
) : Function1<ApiClient.SupportReceipt, Unit> {
    override fun invoke(receipt: ApiClient.SupportReceipt) {
        activity.openSupport()
    }
}
