/*
 * Stand-in for TRTCCloud of the TRTC real-time video SDK (the video cloud and the device), with
 * only the members this module calls. Entering a room is answered with onEnterRoom(elapsed ms) and
 * leaving with onExitRoom(0), both on the main looper, to the listener that was set; preview,
 * remote view, mute and camera calls only record what they were asked. The patient's side is
 * played by calling that listener.
 */
package com.tencent.trtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.tencent.rtmp.ui.TXCloudVideoView

class TRTCCloud private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private var cloudListener: TRTCCloudListener? = null

    /** The room entered, null when out of a room. */
    var params: TRTCCloudDef.TRTCParams? = null
        private set
    var localView: TXCloudVideoView? = null
        private set
    var frontCamera = true
        private set
    var audioMuted = false
        private set
    val remoteViews = mutableMapOf<String?, TXCloudVideoView?>()

    fun setListener(listener: TRTCCloudListener?) {
        cloudListener = listener
    }

    fun getListener(): TRTCCloudListener? = cloudListener

    fun enterRoom(params: TRTCCloudDef.TRTCParams, scene: Int) {
        this.params = params
        val start = SystemClock.elapsedRealtime()
        handler.postDelayed({ cloudListener?.onEnterRoom(SystemClock.elapsedRealtime() - start) }, ENTER_MILLIS)
    }

    fun exitRoom() {
        params = null
        remoteViews.clear()
        handler.post { cloudListener?.onExitRoom(0) }
    }

    fun startLocalPreview(frontCamera: Boolean, view: TXCloudVideoView?) {
        this.frontCamera = frontCamera
        localView = view
    }

    fun stopLocalPreview() {
        localView = null
    }

    fun startRemoteView(userId: String?, view: TXCloudVideoView?) {
        remoteViews[userId] = view
    }

    fun muteLocalAudio(mute: Boolean) {
        audioMuted = mute
    }

    fun switchCamera() {
        frontCamera = !frontCamera
    }

    companion object {
        /** How long entering a room takes here. */
        private const val ENTER_MILLIS = 100L
        private val instance = TRTCCloud()

        @JvmStatic
        fun sharedInstance(context: Context): TRTCCloud = instance
    }
}
