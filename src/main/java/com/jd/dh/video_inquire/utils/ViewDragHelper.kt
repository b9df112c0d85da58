/*
 * Moves a view inside its parent by changing its layout margins, as the in-layout variant of
 * DragHelper.
 */
package com.jd.dh.video_inquire.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

class ViewDragHelper(
    view: View,
    touchView: View,
    validRect: Rect,
    listener: DragHelper.OnDragListener,
    autoAttachEdge: Boolean = true
) : DragHelper(view, touchView, validRect, listener, autoAttachEdge) {


    /**
     * x and y are deltas added to the current margins. A step is applied only if both results keep
     * the view inside validRect; otherwise the whole step is dropped, not clamped. For example, a
     * validRect 1000 wide with a view 200 wide allows a left margin of 0..800. Layout params
     * without margins are ignored.
     */
    override fun updatePosition(x: Int, y: Int) {
        val layoutParams = rootView.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            val newLeft = layoutParams.leftMargin + x
            val newTop = layoutParams.topMargin + y
            if (newLeft in 0..(validRect.width() - rootView.width)
                && newTop in 0..(validRect.height() - rootView.height)
            ) {
                layoutParams.leftMargin = newLeft
                layoutParams.topMargin = newTop
                rootView.layoutParams = layoutParams
            }
        }
    }

}
