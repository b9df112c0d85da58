package com.jd.dh.video_inquire.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * Moves rootView by the deltas of a drag on touchView. A touch that never leaves the touch slop is
 * a tap and clicks touchView.
 */
abstract class DragHelper(
    protected val rootView: View,
    private val touchView: View,
    protected val validRect: Rect,
    private val listener: OnDragListener,
    private val autoAttachEdge: Boolean
) {

    /**
     * onDrag and onDragEnd return true when the listener has handled the step, so the helper
     * neither moves nor snaps the view.
     */
    interface OnDragListener {
        fun onDragStart(view: View, helper: DragHelper): Boolean

        fun onDrag(view: View, helper: DragHelper): Boolean

        fun onDragEnd(view: View, helper: DragHelper): Boolean
    }

    private val touchSlop = ViewConfiguration.get(touchView.context).scaledTouchSlop
    private var lastX = 0
    private var lastY = 0
    private var dragging = false

    fun attach() {
        touchView.setOnTouchListener { view, event -> onTouch(view, event) }
    }

    open fun detach() {
        touchView.setOnTouchListener(null)
    }

    abstract fun updatePosition(x: Int, y: Int)

    /**
     * Snaps a view placed by its margins to the nearer side of validRect.
     */
    open fun onAutoAttach() {
        val params = rootView.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val maxLeft = validRect.width() - rootView.width
        params.leftMargin = if (params.leftMargin * 2 > maxLeft) maxLeft else 0
        rootView.layoutParams = params
    }

    private fun onTouch(view: View, event: MotionEvent): Boolean {
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(x - lastX) <= touchSlop && abs(y - lastY) <= touchSlop) return true
                if (!dragging) {
                    dragging = true
                    listener.onDragStart(view, this)
                }
                if (!listener.onDrag(view, this)) updatePosition(x - lastX, y - lastY)
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) {
                    view.performClick()
                } else if (!listener.onDragEnd(view, this) && autoAttachEdge) {
                    onAutoAttach()
                }
            }
        }
        return true
    }
}
