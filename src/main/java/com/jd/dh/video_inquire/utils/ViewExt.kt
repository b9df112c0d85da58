/*
 * Shorthand extension that makes a view visible.
 */
package com.jd.dh.video_inquire.utils

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}
