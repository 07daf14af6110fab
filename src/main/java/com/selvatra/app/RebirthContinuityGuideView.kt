/*
 * Draws a looping two-row diagram on a transparent view. The top row shows two muted cards joined
 * by a line that fades out in the middle. The bottom row shows two teal cards with a pulsing logo
 * between them, with dots moving in along a gold line and out along a blue one. onDraw turns
 * elapsed uptime into a 0..1 phase over a 10.5 s cycle, passes it to the bottom-row drawing, and
 * asks for the next animation frame. The helpers share mutable paints and set color, alpha,
 * alignment and shader per call, then put alignment back to LEFT.
 */
package com.selvatra.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.sin

class RebirthContinuityGuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity
    /**
     * mutate() gives this view its own drawable state, so the alpha and bounds set in drawLotus do
     * not leak to other users of the same resource. If the drawable is null, the logo is simply
     * not drawn.
     */
    private val lotusDrawable = ContextCompat.getDrawable(context, R.drawable.rebirth_app_logo)?.mutate()
    /**
     * Phase is measured from this construction-time timestamp, so the animation starts at phase 0
     * when the view is created.
     */
    private val startedAt = SystemClock.uptimeMillis()
    private val cycleMs = 10_500L

    private val white = Color.rgb(244, 252, 255)
    private val muted = Color.rgb(126, 169, 181)
    private val teal = Color.rgb(78, 226, 219)
    private val blue = Color.rgb(45, 126, 255)
    private val gold = Color.rgb(255, 205, 82)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = white
        textSize = 12f * scaledDensity
        typeface = Typeface.create("sans", Typeface.BOLD)
    }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = muted
        textSize = 9.5f * scaledDensity
        typeface = Typeface.create("sans", Typeface.NORMAL)
    }
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(10, 26, 39)
        style = Paint.Style.FILL
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(38, 92, 111)
        style = Paint.Style.STROKE
        strokeWidth = density
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val now = SystemClock.uptimeMillis()
        // Worked example: 12,000 ms elapsed gives 12000 % 10500 = 1500, so the phase is 1500 /
        // 10500 ≈ 0.143.
        val phase = ((now - startedAt) % cycleMs).toFloat() / cycleMs
        val pad = 8f * density
        // This value is also the text baseline of the second title, so the bottom row begins just
        // under half the view height.
        val topBlockHeight = height * 0.49f
        drawOrdinaryPath(canvas, pad, topBlockHeight)
        drawRebirthPath(canvas, pad, topBlockHeight, phase)
        postInvalidateOnAnimation()
    }

    private fun drawOrdinaryPath(canvas: Canvas, pad: Float, topBlockHeight: Float) {
        canvas.drawText("WITHOUT CONTINUITY", pad, 16f * density, titlePaint)
        val y = 47f * density
        val oldCard = RectF(pad, y - 17f * density, width * 0.42f, y + 17f * density)
        val newCard = RectF(width * 0.58f, y - 17f * density, width - pad, y + 17f * density)
        drawCard(canvas, oldCard, "Conversation A", muted)
        drawCard(canvas, newCard, "New chat", muted)
        // The gradient runs muted, then transparent, then muted from the old card to the new one,
        // so the connecting line disappears in the middle.
        linePaint.shader = LinearGradient(
            oldCard.right,
            y,
            newCard.left,
            y,
            intArrayOf(muted, Color.TRANSPARENT, muted),
            null,
            Shader.TileMode.CLAMP
        )
        linePaint.alpha = 135
        canvas.drawLine(oldCard.right + 5f * density, y, newCard.left - 5f * density, y, linePaint)
        // The shader is cleared because drawFlow later reuses linePaint and only sets its color
        // and alpha.
        linePaint.shader = null
        linePaint.alpha = 255
        smallPaint.textAlign = Paint.Align.CENTER
        smallPaint.color = muted
        canvas.drawText("starts empty", width / 2f, y + 30f * density, smallPaint)
        smallPaint.textAlign = Paint.Align.LEFT
    }

    private fun drawRebirthPath(canvas: Canvas, pad: Float, topBlockHeight: Float, phase: Float) {
        canvas.drawText("WITH REBIRTH", pad, topBlockHeight, titlePaint)
        val y = topBlockHeight + 36f * density
        val oldCard = RectF(pad, y - 19f * density, width * 0.31f, y + 19f * density)
        val lotusCenterX = width * 0.49f
        val newCard = RectF(width * 0.69f, y - 19f * density, width - pad, y + 19f * density)
        drawCard(canvas, oldCard, "Meaningful chat", teal)
        drawCard(canvas, newCard, "New chat", teal)
        drawLotus(canvas, lotusCenterX, y, phase)

        // The inbound dots run over phase 0.06 to 0.40 and the outbound dots over 0.48 to 0.82.
        // For example, phase 0.23 gives an inbound progress of 0.5.
        val inboundProgress = ((phase - 0.06f) / 0.34f).coerceIn(0f, 1f)
        val outboundProgress = ((phase - 0.48f) / 0.34f).coerceIn(0f, 1f)
        drawFlow(canvas, oldCard.right + 4f * density, lotusCenterX - 24f * density, y, inboundProgress, gold)
        drawFlow(canvas, lotusCenterX + 24f * density, newCard.left - 4f * density, y, outboundProgress, blue)

        smallPaint.textAlign = Paint.Align.CENTER
        smallPaint.color = gold
        // Each label is centered horizontally between a card edge and the end of the flow line on
        // the logo side.
        canvas.drawText("memories", (oldCard.right + lotusCenterX - 24f * density) / 2f, y + 33f * density, smallPaint)
        smallPaint.color = Color.rgb(108, 171, 255)
        canvas.drawText("handoff", (lotusCenterX + 24f * density + newCard.left) / 2f, y + 33f * density, smallPaint)

        // The result text fades in over phase 0.78 to 0.88 and stays fully opaque until the cycle
        // wraps to 0, where it vanishes at once.
        val resultProgress = ((phase - 0.78f) / 0.1f).coerceIn(0f, 1f)
        val resultAlpha = (resultProgress * 255f).toInt()
        smallPaint.color = Color.argb(resultAlpha, 169, 249, 224)
        canvas.drawText("context restored", newCard.centerX(), y + 52f * density, smallPaint)
        smallPaint.textAlign = Paint.Align.LEFT
    }

    private fun drawCard(canvas: Canvas, rect: RectF, label: String, accent: Int) {
        canvas.drawRoundRect(rect, 11f * density, 11f * density, cardPaint)
        outlinePaint.color = accent
        outlinePaint.alpha = 150
        canvas.drawRoundRect(rect, 11f * density, 11f * density, outlinePaint)
        smallPaint.textAlign = Paint.Align.CENTER
        smallPaint.color = white
        // The 3.5 dp baseline offset makes the label look vertically centered in the card.
        canvas.drawText(label, rect.centerX(), rect.centerY() + 3.5f * density, smallPaint)
        smallPaint.textAlign = Paint.Align.LEFT
    }

    private fun drawLotus(canvas: Canvas, centerX: Float, centerY: Float, phase: Float) {
        // The scale swings by ±4% once per cycle, so a 25 dp radius ranges from 24 to 26 dp.
        val pulse = 1f + 0.04f * sin(phase * PI * 2.0).toFloat()
        val radius = 25f * density * pulse
        glowPaint.color = teal
        glowPaint.alpha = 30
        canvas.drawCircle(centerX, centerY, radius * 1.55f, glowPaint)
        lotusDrawable?.apply {
            alpha = 255
            setBounds(
                (centerX - radius).toInt(),
                (centerY - radius).toInt(),
                (centerX + radius).toInt(),
                (centerY + radius).toInt()
            )
            draw(canvas)
        }
    }

    private fun drawFlow(canvas: Canvas, startX: Float, endX: Float, y: Float, progress: Float, color: Int) {
        linePaint.color = color
        linePaint.alpha = 85
        canvas.drawLine(startX, y, endX, y, linePaint)
        // Four dots are staggered by 0.12 of local progress each. Scaling by 1.35 lets the later
        // dots travel too. At progress 0.5 the local values are 0.675, 0.555, 0.435 and 0.315.
        repeat(4) { index ->
            val local = (progress * 1.35f - index * 0.12f).coerceIn(0f, 1f)
            // Dots are drawn only strictly between 0 and 1, so at progress 0 only the faint base
            // line shows.
            if (local <= 0f || local >= 1f) return@repeat
            // Smoothstep easing along the flow line
            val eased = local * local * (3f - 2f * local)
            val x = startX + (endX - startX) * eased
            // Opacity follows a sine arch: it is zero at both ends and full at the midpoint.
            val alpha = sin(local * PI).toFloat().coerceAtLeast(0f)
            glowPaint.color = color
            // A large faint halo is drawn under a small bright core of the same color.
            glowPaint.alpha = (70f * alpha).toInt()
            canvas.drawCircle(x, y, 8f * density, glowPaint)
            glowPaint.alpha = (245f * alpha).toInt()
            canvas.drawCircle(x, y, 2.6f * density, glowPaint)
        }
    }
}
