/*
 * A RecyclerView that does not claim a touch that starts on the child at adapter position 0, so
 * views behind that row can respond.
 */
package com.evvavel.sdk.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class TransparentHeaderRecyclerView : RecyclerView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    // Touches starting on the first (header) item are not consumed, so views below receive them
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            val child = findChildViewUnder(e.x, e.y)
            // Touches on empty space or on any other row fall through to normal scrolling and
            // click handling.
            if (child != null && getChildAdapterPosition(child) == 0) {
                return false
            }
        }
        return super.onTouchEvent(e)
    }
}
