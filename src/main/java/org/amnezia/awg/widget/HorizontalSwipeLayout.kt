/*
 * Judges swipes in dispatchTouchEvent, which sees each event before the children do: the down
 * point is recorded, and only the up point is compared with it. The event is then always passed
 * on, so children receive the same touches as without this layout.
 */
package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A container that reports horizontal swipes across it, while its children still get every
 * touch. A swipe is mostly horizontal and at least 80dp long.
 */
class HorizontalSwipeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    enum class Direction { LEFT, RIGHT }

    private var onSwipe: ((Direction) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * 80dp in pixels; at density 2 this is 160px.
     */
    private val minDistance = 80 * resources.displayMetrics.density

    fun setOnSwipe(listener: (Direction) -> Unit) {
        onSwipe = listener
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // Example at density 2: dx = -200, dy = 50 passes (200 >= 160 and 200 > 100) and
                // reports LEFT; dx = 150 fails the length, and dx = 200, dy = 120 fails the slope.
                // The path between down and up is ignored.
                if (abs(dx) >= minDistance && abs(dx) > 2 * abs(dy)) {
                    onSwipe?.invoke(if (dx < 0) Direction.LEFT else Direction.RIGHT)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
