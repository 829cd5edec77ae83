/*
 * Paints an animated dark backdrop as four stacked layers: a vertical base gradient and three soft
 * radial glows. The shaders are rebuilt in onBoundsChange whenever the size changes. Three
 * independent infinite animators feed phase fields, and draw turns each phase into a
 * scale-and-offset matrix for one glow. Callers must call start to get motion and stop to halt it;
 * until start, every glow is drawn at its phase-zero position. Alpha and color filters are passed
 * to all four paints so the layers stay in step.
 */
package org.amnezia.awg.util

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin

class AnimatedGradientDrawable : Drawable() {

    /**
     * Base layer, drawn first; the glow paints are drawn over it in order 1, 2, 3 over the same
     * bounds.
     */
    private val paintBase = Paint(Paint.ANTI_ALIAS_FLAG)
    
    private val paintGlow1 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintGlow2 = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintGlow3 = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Stops are evenly spaced because positions are null, so the middle color sits at half height.
     */
    private val baseColors = intArrayOf(
        0xFF03141C.toInt(),
        0xFF071D26.toInt(),
        0xFF03141C.toInt()
    )

    /**
     * Each glow fades from its first color at the center to its second color at the radius, and
     * CLAMP keeps the outer color beyond that radius.
     */
    private val glowColors1 = intArrayOf(
        0x2B08D9F5, 
        0x00000000  
    )

    private val glowColors2 = intArrayOf(
        0x1B9858E8, 
        0x00000000
    )

    private val glowColors3 = intArrayOf(
        0x1500D778, 
        0x00000000
    )

    /**
     * Phases run from 0 to 1 over one loop and are read only in draw; each update listener writes
     * its own field and requests a redraw.
     */
    private var animationPhase1 = 0f
    private var animationPhase2 = 0f
    private var animationPhase3 = 0f

    /**
     * The 15, 21 and 27 second periods only line up again after 945 seconds, so the combined
     * pattern rarely repeats exactly.
     */
    private val animator1 = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 15000 // 15s loop
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { animation ->
            animationPhase1 = animation.animatedValue as Float
            invalidateSelf()
        }
    }

    private val animator2 = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 21000 // 21s loop
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { animation ->
            animationPhase2 = animation.animatedValue as Float
            invalidateSelf()
        }
    }

    private val animator3 = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 27000 // 27s loop
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { animation ->
            animationPhase3 = animation.animatedValue as Float
            invalidateSelf()
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Shaders need a positive size; with empty bounds the previous shaders stay in place and
        // draw returns early.
        if (bounds.width() > 0 && bounds.height() > 0) {
            updateShaders(bounds)
        }
    }

    /**
     * Centers and radii are fixed fractions of the size: for 1000 x 2000 bounds, glow 1 sits at
     * (350, 500) with radius 1600. Motion is applied later through each shader's local matrix, so
     * the shaders are created only here.
     */
    private fun updateShaders(bounds: Rect) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()

        // Base gradient: dark at top and bottom, slightly lighter in the middle
        paintBase.shader = LinearGradient(
            0f, 0f, 0f, h,
            baseColors, null, Shader.TileMode.CLAMP
        )

        // Glow 1: Electric Blue, top-left focus
        paintGlow1.shader = RadialGradient(
            w * 0.35f, h * 0.25f, // Center focus
            Math.max(w, h) * 0.8f, // A bit expanded
            glowColors1, null, Shader.TileMode.CLAMP
        )

        // Glow 2: Subtle Blue-Violet, center-right focus
        paintGlow2.shader = RadialGradient(
            w * 0.80f, h * 0.55f, // Center right focus
            Math.max(w, h) * 0.7f,
            glowColors2, null, Shader.TileMode.CLAMP
        )

        // Glow 3: Green, bottom-center subtle
        paintGlow3.shader = RadialGradient(
            w * 0.50f, h * 0.80f, // Bottom center focus
            Math.max(w, h) * 0.75f,
            glowColors3, null, Shader.TileMode.CLAMP
        )
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (bounds.isEmpty) return
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()

        // 1. Draw base gradient
        canvas.drawRect(bounds, paintBase)

        // One matrix serves all three glows; the reset before each one keeps their transforms from
        // stacking.
        val matrix = Matrix()

        // 2. Draw Glow 1 (Electric Blue) - Circular motion and scale
        matrix.reset()
        // At phase 0.25, p1 is pi/2, so s1 is 1.15, tx1 is 0 and ty1 is 0.08h: the glow is
        // enlarged and shifted down, since y grows downward.
        val p1 = animationPhase1 * 2 * Math.PI
        val s1 = 1f + 0.15f * sin(p1).toFloat() // 0.85 to 1.15
        val tx1 = (w * 0.12f) * cos(p1).toFloat()
        val ty1 = (h * 0.08f) * sin(p1).toFloat()
        
        // Scaling around the glow's own center changes its radius without moving the center; the
        // translation applied afterwards moves that center along an ellipse.
        matrix.setScale(s1, s1, w * 0.35f, h * 0.25f)
        matrix.postTranslate(tx1, ty1)
        paintGlow1.shader?.setLocalMatrix(matrix)
        canvas.drawRect(bounds, paintGlow1)

        // 3. Draw Glow 2 (Blue-Violet) - Different path and speed
        matrix.reset()
        // Using 1 - phase runs this glow around its ellipse in the opposite direction to glow 1.
        val p2 = (1f - animationPhase2) * 2 * Math.PI
        val s2 = 1f + 0.12f * cos(p2).toFloat() // 0.88 to 1.12
        val tx2 = (w * 0.15f) * cos(p2).toFloat()
        val ty2 = (h * 0.10f) * sin(p2).toFloat()

        matrix.setScale(s2, s2, w * 0.80f, h * 0.55f)
        matrix.postTranslate(tx2, ty2)
        paintGlow2.shader?.setLocalMatrix(matrix)
        canvas.drawRect(bounds, paintGlow2)

        // 4. Draw Glow 3 (Green) - Varied rhythm
        matrix.reset()
        val p3 = animationPhase3 * 2 * Math.PI
        val s3 = 1f + 0.18f * sin(p3).toFloat() // 0.82 to 1.18
        // x uses twice the angle of y, so the center traces a figure-eight and crosses its
        // horizontal range twice per loop.
        val tx3 = (w * 0.10f) * sin(2 * p3).toFloat() // sin(2p)
        val ty3 = (h * 0.07f) * cos(p3).toFloat()

        matrix.setScale(s3, s3, w * 0.50f, h * 0.80f)
        matrix.postTranslate(tx3, ty3)
        paintGlow3.shader?.setLocalMatrix(matrix)
        canvas.drawRect(bounds, paintGlow3)
    }

    /**
     * The same alpha goes to all four paints, so the whole backdrop fades together rather than one
     * layer at a time.
     */
    override fun setAlpha(alpha: Int) {
        paintBase.alpha = alpha
        paintGlow1.alpha = alpha
        paintGlow2.alpha = alpha
        paintGlow3.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paintBase.colorFilter = colorFilter
        paintGlow1.colorFilter = colorFilter
        paintGlow2.colorFilter = colorFilter
        paintGlow3.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because the glows blend over the base and setAlpha can lower every
     * layer.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The running checks matter because start on a running ValueAnimator restarts it at 0, which
     * would make the glows jump.
     */
    fun start() {
        if (!animator1.isRunning) animator1.start()
        if (!animator2.isRunning) animator2.start()
        if (!animator3.isRunning) animator3.start()
    }

    /**
     * Cancel leaves the phase fields at their last values, so later draws show the glows frozen;
     * the next start begins again from phase 0.
     */
    fun stop() {
        animator1.cancel()
        animator2.cancel()
        animator3.cancel()
    }

    /**
     * True while any one of the three animators is active.
     */
    fun isRunning(): Boolean {
        return animator1.isRunning || animator2.isRunning || animator3.isRunning
    }
}
