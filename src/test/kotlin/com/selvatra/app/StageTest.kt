/*
 * Checks the signed-in screen's layer order and that taps reach the stage through the web layer.
 * Taps at 0.1, 0.5 and 0.9 of the width each trigger one state. The text the stage and overlay
 * draw is read back from a recording canvas. After the fade time has passed, the overlay draws
 * nothing.
 */
package com.selvatra.app

import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class StageTest {
    /**
     * Draws the view onto a blank canvas and returns each drawn string with its paint colour.
     */
    private fun texts(view: View): List<Pair<String, Int>> {
        val canvas = Canvas()
        view.draw(canvas)
        val shadow = shadowOf(canvas) as ShadowLegacyCanvas
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).let { e -> e.text to e.paint.color } }
    }

    @Test
    fun signedInStartShowsTheStageAndTapsInEachThirdReachItThroughTheWebLayer() {
        TestHost.backend()
        RebirthSessionStore(TestHost.app).save(RebirthSession("token", "ava", System.currentTimeMillis() + 60_000, "projection"))
        val activity = TestHost.launch().get()
        // Expected stacking is the stage at the bottom, then the projection overlay, then the web
        // layer on top.
        val layers = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val stage = layers.getChildAt(0) as RebirthStageView
        assertEquals(activity.findViewById<View>(R.id.projection_overlay), layers.getChildAt(1) as RebirthProjectionView)
        assertEquals(TouchThroughWebView::class.java, layers.getChildAt(2).javaClass)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sign_in_panel).visibility)
        val overlay = layers.getChildAt(1)

        val root = activity.window.decorView
        listOf(
            Triple(0.1f, "saving", "Saving to Rebirth" to Color.rgb(255, 202, 70)),
            Triple(0.5f, "active", "Rebirth active" to Color.rgb(78, 226, 219)),
            Triple(0.9f, "reading", "Reading from Rebirth" to Color.rgb(34, 105, 255)),
        ).forEach { (fraction, label, state) ->
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                val now = SystemClock.uptimeMillis()
                // Events are sent to the decor view at half height, so they must pass through the
                // web layer to reach the stage.
                root.dispatchTouchEvent(MotionEvent.obtain(now, now, it, root.width * fraction, root.height / 2f, 0))
            }
            // The stage draws exactly one word for the tapped third.
            assertEquals(label, texts(stage).single().first)
            assertEquals(listOf(state), texts(overlay))
        }
        // 3 000 ms is longer than the overlay's 2 400 ms fade, so the overlay should draw nothing
        // afterwards.
        SystemClock.sleep(3_000)
        assertEquals(emptyList<Pair<String, Int>>(), texts(overlay))
    }
}
