/*
 * Immutable pairing of a loaded app icon drawable with its source label.
 */
package pro.zallatia.vpn

import android.graphics.drawable.Drawable

data class LoadedAppIcon(val drawable: Drawable, val source: String)
