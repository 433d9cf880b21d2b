/*
 * Turns a resolved activity into a square drawable of iconSize pixels. load tries the icon sources
 * in order and hands each one to render, which draws it onto a bitmap and rejects results that are
 * almost fully transparent. When every visible pixel of an icon blends into the surface color,
 * render redraws the icon inset on a colored rounded tile. If every source fails, throws or draws
 * nothing visible, createMonogram draws the label's first letter on a tile colored by package
 * name. The LauncherApps activity map is built once, when the loader is constructed.
 */
package pro.zallatia.vpn

import android.content.ComponentName
import android.content.Context
import android.content.pm.LauncherApps
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Process

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.max

internal class AppIconLoader(
    private val context: Context,
    private val iconSize: Int,
    private val surfaceColor: Int = ContextCompat.getColor(context, R.color.panel),
) {
    private val packageManager = context.packageManager
    private val densityDpi = context.resources.displayMetrics.densityDpi
    /**
     * Any failure here, such as a missing service or an exception, leaves an empty map, so the
     * launcher_badged source then yields null and load moves on to the next source.
     */
    private val launcherActivities = runCatching {
        context.getSystemService(LauncherApps::class.java)
            ?.getActivityList(null, Process.myUserHandle())
            .orEmpty()
            .associateBy { it.componentName }
    }.getOrDefault(emptyMap())

    fun load(info: ResolveInfo, label: String): LoadedAppIcon {
        val activityInfo = info.activityInfo
        val component = ComponentName(activityInfo.packageName, activityInfo.name)
        // Icon sources in order of preference; the first one that renders visibly wins.
        val candidates = listOf(
            "launcher_badged" to {
                launcherActivities[component]?.getBadgedIcon(densityDpi)
            },
            "activity" to {
                packageManager.getActivityIcon(component)
            },
            "resolve" to {
                info.loadIcon(packageManager)
            },
            "application_info" to {
                activityInfo.applicationInfo.loadIcon(packageManager)
            },
            "application" to {
                packageManager.getApplicationIcon(activityInfo.packageName)
            },
            "application_logo" to {
                packageManager.getApplicationLogo(activityInfo.packageName)
            },
        )

        // A source that throws, returns null or renders nothing visible falls through to the next
        // one; the returned source string records which one succeeded.
        candidates.forEach { (source, loadDrawable) ->
            val drawable = runCatching {
                loadDrawable()?.let { render(it) }
            }.getOrNull()
            if (drawable != null) return LoadedAppIcon(drawable, source)
        }

        return LoadedAppIcon(
            drawable = createMonogram(activityInfo.packageName, label),
            source = "generated_monogram",
        )
    }

    private fun render(source: Drawable): Drawable? {
        // Drawing goes through a new mutable copy where one can be made, so setBounds does not
        // change drawable state that other users share. If copying throws, the original is used,
        // and the finally block restores its bounds.
        val mutable = runCatching {
            source.constantState
                ?.newDrawable(context.resources)
                ?.mutate()
                ?: source.mutate()
        }.getOrDefault(source)
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val oldBounds = Rect(mutable.bounds)
        try {
            mutable.setBounds(0, 0, iconSize, iconSize)
            mutable.draw(canvas)
            // The bitmap is recycled before returning null, so a discarded candidate does not keep
            // its pixels.
            if (!bitmapHasVisiblePixels(bitmap)) {
                bitmap.recycle()
                return null
            }
            val finalBitmap = if (needsContrastBackground(bitmap)) {
                // The tile color is keyed on the drawable's class name and hashCode, so the same
                // key always maps to the same palette entry.
                addContrastBackground(
                    source = bitmap,
                    backgroundColor = stableColor("${source.javaClass.name}:${source.hashCode()}"),
                )
            } else {
                bitmap
            }
            return BitmapDrawable(context.resources, finalBitmap).apply {
                setBounds(0, 0, iconSize, iconSize)
            }
        } catch (cause: RuntimeException) {
            bitmap.recycle()
            throw cause
        } finally {
            mutable.setBounds(oldBounds)
        }
    }

    // True when the icon has visible pixels but none of them stands out against the surface color.
    private fun needsContrastBackground(bitmap: Bitmap): Boolean {
        // Samples a grid with about 32 points per row. For example, iconSize 96 gives step 3 and
        // 32x32 samples, while any bitmap narrower than 32 pixels is checked pixel by pixel.
        val step = max(1, bitmap.width / 32)
        var visibleSamples = 0
        var contrastingSamples = 0
        for (y in 0 until bitmap.height step step) {
            for (x in 0 until bitmap.width step step) {
                val pixel = bitmap.getPixel(x, y)
                if (AndroidColor.alpha(pixel) <= 32) continue

                visibleSamples++
                val composited = ColorUtils.compositeColors(pixel, surfaceColor)
                // Each sample is composited over the surface and compared against it, so a single
                // sample at contrast 1.35 or higher is enough to skip the background.
                if (ColorUtils.calculateContrast(composited, surfaceColor) >= 1.35) {
                    contrastingSamples++
                }
            }
        }
        // Fully transparent samples give false. Pixels with alpha 17 to 32 pass
        // bitmapHasVisiblePixels but are skipped here, so an icon made only of such pixels gets no
        // tile.
        return visibleSamples > 0 && contrastingSamples == 0
    }

    private fun addContrastBackground(
        source: Bitmap,
        backgroundColor: Int,
    ): Bitmap {
        val output = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The corner radius is 22% of the side; for example, 96 gives 21.12.
        val radius = iconSize * 0.22f
        val bounds = RectF(0f, 0f, iconSize.toFloat(), iconSize.toFloat())
        canvas.drawRoundRect(
            bounds,
            radius,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor },
        )

        // The icon is shrunk by one eighth on each side; for example, 96 gives an inset of 12 and
        // a 72x72 icon centered on the tile.
        val inset = max(1, iconSize / 8)
        canvas.drawBitmap(
            source,
            null,
            Rect(inset, inset, iconSize - inset, iconSize - inset),
            Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG),
        )
        // The source bitmap is recycled, so callers must use only the returned bitmap.
        source.recycle()
        return output
    }

    private fun createMonogram(packageName: String, appLabel: String): Drawable {
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = iconSize * 0.22f
        canvas.drawRoundRect(
            RectF(0f, 0f, iconSize.toFloat(), iconSize.toFloat()),
            radius,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = stableColor(packageName) },
        )
        // A blank label gives "?"; for example, " maps" gives "M".
        val initial = appLabel.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.WHITE
            textAlign = Paint.Align.CENTER
            textSize = iconSize * 0.54f
            typeface = Typeface.DEFAULT_BOLD
        }
        // Ascent is negative and descent positive, so subtracting their mean centers the glyph
        // vertically. For example, ascent -40 and descent 10 put the baseline at iconSize/2 + 15.
        val baseline = iconSize / 2f - (textPaint.ascent() + textPaint.descent()) / 2f
        canvas.drawText(initial, iconSize / 2f, baseline, textPaint)
        return BitmapDrawable(context.resources, bitmap).apply {
            setBounds(0, 0, iconSize, iconSize)
        }
    }

    private fun stableColor(key: String): Int {
        // Masking the sign bit keeps the index non-negative even for Int.MIN_VALUE. For example,
        // hashCode -7 becomes 2147483641, which is 1 modulo 6.
        return FALLBACK_COLORS[(key.hashCode() and Int.MAX_VALUE) % FALLBACK_COLORS.size]
    }

    private companion object {
        val FALLBACK_COLORS = intArrayOf(
            AndroidColor.rgb(21, 101, 192),
            AndroidColor.rgb(106, 27, 154),
            AndroidColor.rgb(0, 105, 92),
            AndroidColor.rgb(198, 40, 40),
            AndroidColor.rgb(230, 81, 0),
            AndroidColor.rgb(55, 71, 79),
        )
    }
}

/**
 * Returns true at the first sampled pixel with alpha above 16, using the same grid step as
 * needsContrastBackground.
 */
internal fun bitmapHasVisiblePixels(bitmap: Bitmap): Boolean {
    val step = max(1, bitmap.width / 32)
    for (y in 0 until bitmap.height step step) {
        for (x in 0 until bitmap.width step step) {
            if (AndroidColor.alpha(bitmap.getPixel(x, y)) > 16) return true
        }
    }
    return false
}
