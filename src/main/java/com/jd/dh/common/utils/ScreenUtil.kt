/*
 * Converts dp to pixels, rounding to the nearest pixel, and reads the screen width, screen height
 * and status bar height in pixels; each getter gives 0 for a null context.
 */
package com.jd.dh.common.utils

import android.content.Context
import android.content.res.Resources

/**
 * dp to px on this screen.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

object ScreenUtil {

    fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    fun getScreenHeight(context: Context?): Int = context?.resources?.displayMetrics?.heightPixels ?: 0

    fun getStatusHeight(context: Context?): Int {
        val resources = context?.resources ?: return 0
        // Looked up by name among the platform's resources; an id of 0 means the resource is
        // absent.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
