/*
 * Draws a looping animation: two caption lines, a pair of curved rails that meet at a pulsing
 * logo, and glowing orbs that fly along the rails. Each onDraw works out a position in a 12-second
 * cycle from the uptime elapsed since construction. It then picks the saving half (gold, orbs
 * moving inward) or the accessing half (blue, orbs moving outward). Rails, logo and orbs are drawn
 * in that order, so the orbs sit on top. Every completed draw asks for another frame, so the
 * animation keeps running while the view is being drawn.
 */
package com.selvatra.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

class RebirthActivityGuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    /**
     * Shared time origin for onDraw and drawLotus, so the cycle and the pulse both start at zero
     * when the view is created.
     */
    private val startedAt = SystemClock.uptimeMillis()
    private val cycleMs = 12_000L
    /**
     * Becomes null if the asset cannot be opened or read, and drawLotus then draws nothing.
     */
    private val logo: Bitmap? = runCatching {
        context.assets.open("rebirthlogo.png").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(226, 248, 252)
        textAlign = Paint.Align.CENTER
        // Uses scaledDensity, so the caption follows the user's font-size setting as well as
        // screen density.
        textSize = 15f * resources.displayMetrics.scaledDensity
        typeface = Typeface.create("sans", Typeface.BOLD)
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(138, 184, 196)
        textAlign = Paint.Align.CENTER
        textSize = 11f * resources.displayMetrics.scaledDensity
    }
    private val railPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.25f * density
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // The captions are only painted, so accessibility services get no text from this view.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An early return here also skips postInvalidateOnAnimation, so frames stop until
        // something else invalidates the view.
        if (width <= 0 || height <= 0) return

        // Worked example: elapsed 2340 ms gives phase 0.195. That is below 0.47, so this is
        // saving; it lies inside 0.07..0.32, so it is active, with localProgress (0.195-0.07)/0.25
        // = 0.5.
        val elapsed = (SystemClock.uptimeMillis() - startedAt) % cycleMs
        val phase = elapsed.toFloat() / cycleMs
        val saving = phase < 0.47f
        // The active windows are 840–3840 ms for saving and 6480–9480 ms for accessing. The gaps
        // between them show only the dim rails and the logo.
        val activeStart = if (saving) 0.07f else 0.54f
        val activeEnd = if (saving) 0.32f else 0.79f
        val active = phase in activeStart..activeEnd
        val localProgress = ((phase - activeStart) / (activeEnd - activeStart)).coerceIn(0f, 1f)
        val gold = Color.rgb(255, 202, 70)
        val blue = Color.rgb(34, 105, 255)
        val accent = if (saving) gold else blue
        val label = if (saving) {
            "AI is saving a memory to Rebirth"
        } else {
            "AI is accessing a memory from Rebirth"
        }
        val hint = if (saving) {
            "Gold travels to the lotus"
        } else {
            "Blue returns from the lotus"
        }

        val cx = width / 2f
        val cy = height * 0.57f

        canvas.drawText(label, cx, 28f * density, labelPaint)
        canvas.drawText(hint, cx, 47f * density, hintPaint)
        // Rail alpha 0.34 gives paint alpha 86 while orbs move, and 0.12 gives 30 between bursts.
        drawRails(canvas, cx, cy, accent, if (active) 0.34f else 0.12f)
        drawLotus(canvas, cx, cy)
        if (active) {
            drawOrbs(canvas, cx, cy, localProgress, saving, accent)
        }

        postInvalidateOnAnimation()
    }

    private fun drawRails(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        accent: Int,
        alpha: Float
    ) {
        // With null positions the four colours are spaced evenly, so the rails fade to transparent
        // at both screen edges and carry full accent colour across the middle third.
        railPaint.shader = LinearGradient(
            0f,
            cy,
            width.toFloat(),
            cy,
            intArrayOf(Color.TRANSPARENT, accent, accent, Color.TRANSPARENT),
            null,
            Shader.TileMode.CLAMP
        )
        railPaint.alpha = (alpha * 255f).toInt()

        // Both rails run from 8% to 92% of the width and pass exactly through (cx, cy), so the
        // orbs' start point sits on the lotus centre.
        val upper = Path().apply {
            moveTo(width * 0.08f, cy - 28f * density)
            cubicTo(
                width * 0.29f, cy - 53f * density,
                width * 0.36f, cy - 12f * density,
                cx, cy
            )
            cubicTo(
                width * 0.64f, cy - 12f * density,
                width * 0.71f, cy - 53f * density,
                width * 0.92f, cy - 28f * density
            )
        }
        val lower = Path().apply {
            moveTo(width * 0.08f, cy + 32f * density)
            cubicTo(
                width * 0.29f, cy + 58f * density,
                width * 0.38f, cy + 16f * density,
                cx, cy
            )
            cubicTo(
                width * 0.62f, cy + 16f * density,
                width * 0.71f, cy + 58f * density,
                width * 0.92f, cy + 32f * density
            )
        }
        canvas.drawPath(upper, railPaint)
        canvas.drawPath(lower, railPaint)
        // A new gradient is built on each call and then cleared from the shared paint.
        railPaint.shader = null
    }

    private fun drawLotus(
        canvas: Canvas,
        cx: Float,
        cy: Float
    ) {
        // A sine with a 1800 ms period scales the logo by ±1.8%, so 112 dp swings between about
        // 110 and 114 dp.
        val pulse = 1f + sin((SystemClock.uptimeMillis() - startedAt) / 900.0 * PI).toFloat() * 0.018f
        val size = 112f * density * pulse
        logo?.let {
            canvas.drawBitmap(
                it,
                null,
                RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f),
                logoPaint.apply { alpha = 255 }
            )
        }
    }

    private fun drawOrbs(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        progress: Float,
        inbound: Boolean,
        accent: Int
    ) {
        val orbCount = 6
        repeat(orbCount) { index ->
            val spread = index * 0.085f
            // The last orb (index 5, spread 0.425) only starts at progress ≈0.30 and reaches local
            // 0.995 at progress 1. The first orb finishes at progress ≈0.70, so the six orbs leave
            // in a staggered sequence.
            val local = ((progress * 1.42f) - spread).coerceIn(0f, 1f)
            // Orbs before their start or after their finish are skipped rather than drawn at an
            // endpoint.
            if (local <= 0f || local >= 1f) return@repeat

            // Smoothstep (3l²−2l³): it eases in and out, for example local 0.5 gives 0.5 and local
            // 0.25 gives ≈0.16.
            val eased = local * local * (3f - local * 2f)
            // t=0 is the lotus centre and t=1 is the screen edge, so inbound (saving) runs from
            // edge to centre.
            val t = if (inbound) 1f - eased else eased
            val leftSide = index % 2 == 0
            val sideSign = if (leftSide) -1f else 1f
            // Alternates the vertical lane every two orbs
            val verticalSign = if ((index / 2) % 2 != 0) 1f else -1f
            val edgeX = if (sideSign < 0f) width * 0.07f else width * 0.93f
            val branchX = cx + sideSign * width * 0.18f
            // Lane offsets repeat as 30, 37 and 44 dp. Combined with verticalSign, indices 0, 1, 4
            // and 5 go above the centre and 2 and 3 below it.
            val branchY = cy + verticalSign * (30f + (index % 3) * 7f) * density
            val inverse = 1f - t
            // Quadratic Bézier from (cx, cy) through the control point (branchX, cy±15 dp) to
            // (edgeX, branchY).
            val x = inverse * inverse * cx + 2f * inverse * t * branchX + t * t * edgeX
            val y = inverse * inverse * cy +
                2f * inverse * t * (cy + verticalSign * 15f * density) + t * t * branchY
            // Fades in and out over each orb's own flight, peaking at 0.92 when local is 0.5.
            val alpha = (sin(local * PI).toFloat() * 0.92f).coerceAtLeast(0f)

            glowPaint.color = accent
            glowPaint.alpha = (alpha * 75f).toInt()
            // Odd-index (right-side) orbs get slightly larger glow and core radii than even-index
            // ones.
            canvas.drawCircle(x, y, (10f + index % 2 * 2f) * density, glowPaint)
            corePaint.color = if (inbound) Color.rgb(255, 232, 148) else Color.rgb(168, 194, 255)
            corePaint.alpha = (alpha * 245f).toInt()
            canvas.drawCircle(x, y, (3.1f + index % 2 * 0.5f) * density, corePaint)
        }
    }
}
