package com.selvatra.app

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

// WebView that never consumes touches, so they reach the views beneath it.
class TouchThroughWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

    /**
     * Returning false leaves the event unhandled, so it is dispatched to the views beneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
