/*
 * Groups integer sizes: header height, four header paddings, and content padding on three sides.
 */
package pro.zallatia.vpn

internal data class SafeAreaLayout(
  val headerHeight: Int,
  val headerPaddingLeft: Int,
  val headerPaddingTop: Int,
  val headerPaddingRight: Int,
  val headerPaddingBottom: Int,
  val contentPaddingLeft: Int,
  val contentPaddingRight: Int,
  val contentPaddingBottom: Int,
)
