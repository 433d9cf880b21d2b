/*
 * A ScrollView that stays pinned at the top and ignores touches whenever its content fits the
 * viewport. Content height counts the first child's FrameLayout margins, and the viewport is the
 * view height minus vertical padding. Touch handling, overscroll, programmatic scrolls and layout
 * all check the range first, resetting any leftover offset to 0.
 */
package pro.zallatia.vpn

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ScrollView
import kotlin.math.max

/**
 * Never negative: content 300 in a 500 viewport gives 0, and content 800 in 500 gives 300.
 */
internal fun fitAwareScrollRange(contentHeight: Int, viewportHeight: Int): Int =
    max(0, contentHeight - viewportHeight)

internal class FitAwareScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {
    // Before the view has a height, or with no child, it reports 0, so those cases count as
    // fitting.
    private fun verticalRange(): Int {
        if (height <= 0 || childCount == 0) return 0
        val child = getChildAt(0)
        // Margins are added only when the child's params are FrameLayout ones; otherwise they
        // count as 0.
        val params = child.layoutParams as? FrameLayout.LayoutParams
        val contentHeight = child.measuredHeight +
            (params?.topMargin ?: 0) +
            (params?.bottomMargin ?: 0)
        // Keeps padding larger than the height from producing a negative viewport.
        val viewportHeight = (height - paddingTop - paddingBottom).coerceAtLeast(0)
        return fitAwareScrollRange(contentHeight, viewportHeight)
    }

    private fun clampIfContentFits(): Boolean {
        val maxScroll = verticalRange()
        // Calls super.scrollTo to bypass the override and clear an offset left from when the
        // content was taller.
        if (maxScroll == 0 && scrollY != 0) super.scrollTo(scrollX, 0)
        return maxScroll == 0
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the gesture to child views instead of letting the scroll view
        // intercept it.
        if (clampIfContentFits()) return false
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Not consuming the event passes it on to the parent.
        if (clampIfContentFits()) return false
        return super.onTouchEvent(event)
    }

    override fun scrollTo(x: Int, y: Int) {
        // While the content fits, y is forced to 0 so no programmatic scroll can move it; x passes
        // through unchanged.
        super.scrollTo(x, if (verticalRange() == 0) 0 else y)
    }

    override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // Skips the base overscroll handling, so no movement is applied while the content fits.
        if (clampIfContentFits()) return false
        return super.overScrollBy(
            deltaX,
            deltaY,
            scrollX,
            scrollY,
            scrollRangeX,
            scrollRangeY,
            maxOverScrollX,
            maxOverScrollY,
            isTouchEvent
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Rechecked after every layout because a size or child change can make scrolled content
        // fit.
        clampIfContentFits()
    }
}
