/*
 * Shows rootView as a floating overlay window and drags it within the screen. Constructing the
 * helper adds the window at once, 94x134 dp. updatePosition and onAutoAttach treat the window x
 * and y as offsets from the screen centre, clamped so the view stays on screen. onAutoAttach snaps
 * the window to the nearest side edge, and detach removes the window.
 */
package com.jd.dh.video_inquire.utils

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.jd.dh.common.AppParam
import com.jd.dh.common.tools.log.JdLogger
import com.jd.dh.common.utils.ScreenUtil
import com.jd.dh.common.utils.dp

class WindowDragHelper(
    rootView: View,
    draggableView: View,
    validRect: Rect,
    listener: DragHelper.OnDragListener,
    autoAttachEdge: Boolean = true,
) : DragHelper(rootView, draggableView, validRect, listener, autoAttachEdge) {

    private val windowManager = rootView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    init {
        val mLayoutParams = WindowManager.LayoutParams().apply {
            width = 94.dp
            height = 134.dp
            // From API 26 onward overlay windows must use TYPE_APPLICATION_OVERLAY; older versions
            // use TYPE_SYSTEM_ALERT.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            format = PixelFormat.TRANSLUCENT
            // Half the width is 47 dp, so this x equals the right clamp limit. The window starts
            // at the right edge, and y = 0 centres it vertically.
            x = (ScreenUtil.getScreenWidth(AppParam.application) / 2) - 47.dp
            y = 0
            // Not focusable and not touch-modal, so key input and touches outside the window go to
            // the app underneath. The screen also stays on while the window is shown.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        }
        // The window is added during construction, so every instance must eventually call detach
        // to remove it.
        windowManager.addView(rootView, mLayoutParams)
    }


    override fun updatePosition(x: Int, y: Int) {
        val layoutParams = rootView.layoutParams as WindowManager.LayoutParams
        var newX = layoutParams.x + x
        var newY = layoutParams.y + y

        val screenWidth = ScreenUtil.getScreenWidth(rootView.context)
        val statusHeight = ScreenUtil.getStatusHeight(rootView.context)
        val screenHeight = ScreenUtil.getScreenHeight(rootView.context)

        // Example: a 1080 px screen and a 282 px view give a limit of 540 - 141 = 399, so x is
        // clamped to -399..399.
        if (newX > screenWidth / 2 - rootView.width / 2) {
            newX = screenWidth / 2 - rootView.width / 2
        } else if (newX < - (screenWidth / 2 - rootView.width / 2)) {
            newX = - (screenWidth / 2 - rootView.width / 2)
        }

        if (newY > screenHeight / 2 - rootView.height / 2) {
            newY = screenHeight / 2 - rootView.height / 2
        } else if (newY < - (screenHeight / 2 - rootView.height / 2 - statusHeight / 2)) {
            newY = - (screenHeight / 2 - rootView.height / 2 - statusHeight / 2)
        }

        layoutParams.x = newX
        layoutParams.y = newY
        JdLogger.e("DragHelper", "newX: -> $newX, newY: -> $newY")
        windowManager.updateViewLayout(rootView, layoutParams)
    }

    override fun onAutoAttach() {
        // 吸附到左右两侧边缘
        val layoutParams = rootView.layoutParams as WindowManager.LayoutParams
        val screenWidth = ScreenUtil.getScreenWidth(rootView.context)

        var newX = layoutParams.x

        // The first two branches pull an out-of-range x back to the edge. Otherwise a positive x
        // snaps right and zero or negative snaps left, so a window at dead centre goes left.
        if (newX > screenWidth / 2 - rootView.width / 2) {
            newX = screenWidth / 2 - rootView.width / 2
        } else if (newX < - (screenWidth / 2 - rootView.width / 2)) {
            newX = - (screenWidth / 2 - rootView.width / 2)
        } else if (newX > 0){
            newX = screenWidth / 2 - rootView.width / 2
        } else if (newX <= 0){
            newX = - (screenWidth / 2 - rootView.width / 2)
        }


        layoutParams.x = newX
        windowManager.updateViewLayout(rootView, layoutParams)
    }

    override fun detach() {
        super.detach()

        // Removes the view only while it is still attached, which avoids removing a window that
        // was already taken away.
        if (rootView.parent != null) {
            windowManager.removeView(rootView)
        }
    }

}
