/*
 * Draws a dark vertical gradient with a centred label near the bottom, and splits the view into
 * three tap zones. Lifting a finger in the left, middle or right third sets the label to "saving",
 * "active" or "reading". It also calls the matching demo on the RebirthProjectionView found by id
 * in the root view, when that view exists.
 */
package com.selvatra.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class RebirthStageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(226, 248, 252)
        textAlign = Paint.Align.CENTER
        // scaledDensity makes the label follow the user's font-size setting.
        textSize = 13f * resources.displayMetrics.scaledDensity
    }
    private var command = ""

    init {
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = true
        contentDescription = "Rebirth projection stage"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The gradient is rebuilt from the current height on every draw, so a resize needs no
        // extra handling.
        bgPaint.shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            intArrayOf(Color.rgb(2, 6, 11), Color.rgb(3, 10, 16), Color.rgb(0, 0, 0)),
            floatArrayOf(0f, 0.62f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        bgPaint.shader = null
        // The baseline sits 24 dp above the bottom edge.
        canvas.drawText(command, width / 2f, height - 24f * resources.displayMetrics.density, labelPaint)
    }

    fun showCommand(label: String) {
        command = label
        invalidate()
    }

    /**
     * Called from onTouchEvent so that accessibility services see the tap as a click.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val overlay = rootView.findViewById<RebirthProjectionView>(R.id.projection_overlay)
            when {
                event.x < width / 3f -> { showCommand("saving"); overlay?.demoSaving() }
                event.x < width * 2f / 3f -> { showCommand("active"); overlay?.demoActive() }
                else -> { showCommand("reading"); overlay?.demoReading() }
            }
            performClick()
        }
        // Returning true for every action keeps the whole gesture, so ACTION_UP reaches this view.
        return true
    }
}
