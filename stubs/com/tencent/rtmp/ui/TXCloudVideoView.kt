/*
 * Stand-in for TXCloudVideoView of the TRTC real-time video SDK: the view that video is rendered
 * into. No video is rendered here, so it is a plain FrameLayout.
 */
package com.tencent.rtmp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class TXCloudVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** Stops rendering; nothing is rendered here. */
    fun stop(clearLastFrame: Boolean) {}
}
