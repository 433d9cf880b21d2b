/*
 * Makes the activity draw edge to edge, then pads a header view and a content view so they stay
 * clear of system bars, display cutouts and the keyboard. `installSystemBarInsets` records the
 * views' layout sizes once. On every insets dispatch it passes them to `calculateSafeAreaLayout`
 * and applies the result.
 */
package pro.zallatia.vpn

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

/**
 * Each edge adds the larger of the bar and cutout insets to its base. For example, base height 56,
 * bar top 24 and cutout top 32 give a header height of 88. At the bottom of the content, a taller
 * keyboard inset replaces the navigation bar inset.
 */
internal fun calculateSafeAreaLayout(
    baseHeaderHeight: Int,
    baseHeaderPadding: Insets,
    baseContentPadding: Insets,
    systemBars: Insets,
    displayCutout: Insets,
    imeBottom: Int
) = SafeAreaLayout(
    headerHeight = baseHeaderHeight + maxOf(systemBars.top, displayCutout.top),
    headerPaddingLeft = baseHeaderPadding.left +
        maxOf(systemBars.left, displayCutout.left),
    headerPaddingTop = baseHeaderPadding.top +
        maxOf(systemBars.top, displayCutout.top),
    headerPaddingRight = baseHeaderPadding.right +
        maxOf(systemBars.right, displayCutout.right),
    headerPaddingBottom = baseHeaderPadding.bottom,
    contentPaddingLeft = baseContentPadding.left +
        maxOf(systemBars.left, displayCutout.left),
    contentPaddingRight = baseContentPadding.right +
        maxOf(systemBars.right, displayCutout.right),
    contentPaddingBottom = baseContentPadding.bottom + maxOf(
        systemBars.bottom,
        displayCutout.bottom,
        imeBottom
    )
)

fun AppCompatActivity.installSystemBarInsets() {
    // With decor fitting turned off the system no longer pads the window, so the listener below
    // must handle every inset.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = android.graphics.Color.TRANSPARENT
    window.navigationBarColor = android.graphics.Color.TRANSPARENT

    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = false
        // Navigation icons are dark only outside night mode, while status icons always stay light.
        isAppearanceLightNavigationBars =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK !=
                Configuration.UI_MODE_NIGHT_YES
    }

    val root: View = findViewById(R.id.appRoot)
    val header: View = findViewById(R.id.appHeader)
    val content: View = findViewById(R.id.appContent)
    // Base sizes are read once, before the listener exists, so each dispatch starts from them and
    // insets never pile up. The header height must be a concrete pixel value for the addition to
    // mean anything.
    val headerBaseHeightPx = header.layoutParams.height
    val headerBasePadding = Insets.of(
        header.paddingLeft,
        header.paddingTop,
        header.paddingRight,
        header.paddingBottom
    )
    val contentBasePadding = Insets.of(
        content.paddingLeft,
        content.paddingTop,
        content.paddingRight,
        content.paddingBottom
    )

    // Keep the content drawn inside its inset-adjusted padding.
    (content as? ViewGroup)?.clipToPadding = true

    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
        val systemBars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
        )
        val displayCutout = insets.getInsets(
            WindowInsetsCompat.Type.displayCutout()
        )
        val imeBottom = insets.getInsets(
            WindowInsetsCompat.Type.ime()
        ).bottom
        val layout = calculateSafeAreaLayout(
            baseHeaderHeight = headerBaseHeightPx,
            baseHeaderPadding = headerBasePadding,
            baseContentPadding = contentBasePadding,
            systemBars = systemBars,
            displayCutout = displayCutout,
            imeBottom = imeBottom
        )

        header.updateLayoutParams<ViewGroup.LayoutParams> {
            height = layout.headerHeight
        }
        header.setPadding(
            layout.headerPaddingLeft,
            layout.headerPaddingTop,
            layout.headerPaddingRight,
            layout.headerPaddingBottom
        )
        // The content's top padding stays at its base because the header above it already takes
        // the top inset.
        content.setPadding(
            layout.contentPaddingLeft,
            contentBasePadding.top,
            layout.contentPaddingRight,
            layout.contentPaddingBottom
        )

        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Triggers a first dispatch so the padding is right before any later insets change.
    ViewCompat.requestApplyInsets(root)
}
