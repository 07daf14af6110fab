/*
 * Draws a short fading animation over the stage: one of the three demo calls sets a label, a
 * colour and a start time, and onDraw does the rest. Each frame, onDraw works out how far the
 * animation has run, draws two circles and the label at a matching alpha, and asks for the next
 * frame until 2.4 s have passed.
 */
package com.selvatra.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * The projection overlay over the stage. Each demo shows its state as a glow and a word in the
 * guide views' colours, fading out over 2.4 s.
 */
class RebirthProjectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Turns dp sizes into pixels for the circle radii and the label offset.
     */
    private val density = resources.displayMetrics.density
    private val demoMs = 2_400L
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // Uses scaledDensity so the 15 sp label follows the user's font-size setting.
        textSize = 15f * resources.displayMetrics.scaledDensity
        typeface = Typeface.create("sans", Typeface.BOLD)
    }
    /**
     * An empty label means no demo has started, and onDraw draws nothing.
     */
    private var label = ""
    private var accent = Color.TRANSPARENT
    private var startedAt = 0L

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun demoSaving() = demo("Saving to Rebirth", Color.rgb(255, 202, 70))

    fun demoActive() = demo("Rebirth active", Color.rgb(78, 226, 219))

    fun demoReading() = demo("Reading from Rebirth", Color.rgb(34, 105, 255))

    /**
     * Calling this again during a running demo restarts the fade from full strength with the new
     * label and colour.
     */
    private fun demo(text: String, color: Int) {
        label = text
        accent = color
        startedAt = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (label.isEmpty() || width <= 0 || height <= 0) return
        // Worked example: 1 200 ms after start, progress is 0.5 and fade is 0.5.
        val progress = (SystemClock.uptimeMillis() - startedAt).toFloat() / demoMs
        // Returning before postInvalidateOnAnimation is what ends the animation loop once the demo
        // is over.
        if (progress >= 1f) return
        val fade = 1f - progress
        val cx = width / 2f
        val cy = height * 0.45f
        glowPaint.color = accent
        // The outer glow peaks at alpha 80; at fade 0.5 it is 40, and its radius has grown from 56
        // dp to 68 dp.
        glowPaint.alpha = (fade * 80f).toInt()
        canvas.drawCircle(cx, cy, (56f + 24f * progress) * density, glowPaint)
        // The inner dot is more opaque: alpha 235 at the start, 117 at fade 0.5.
        glowPaint.alpha = (fade * 235f).toInt()
        canvas.drawCircle(cx, cy, 18f * density, glowPaint)
        labelPaint.color = accent
        labelPaint.alpha = (fade * 255f).toInt()
        // The label sits 104 dp below the circle's centre, which is at 45 % of the height.
        canvas.drawText(label, cx, cy + 104f * density, labelPaint)
        // Requests another frame so the fade keeps moving without any outside calls.
        postInvalidateOnAnimation()
    }
}
