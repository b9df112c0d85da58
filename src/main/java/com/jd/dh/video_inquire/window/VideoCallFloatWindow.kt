/*
 * Builds the small-window view for a video call, where a drag handle is moved by WindowDragHelper
 * and, when clicked, asks the manager to switch back to normal mode. The manager drives it through
 * the IVideoCallView callbacks. Call start and hang-up write a status message, while failure,
 * error, hang-up success and onExit tear it down through exit. Construction attaches the drag
 * helper and registers for foreground changes, and exit undoes both.
 */
package com.jd.dh.video_inquire.window

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.jd.dh.common.utils.ActivityManagerUtil
import com.jd.dh.video_inquire.R
import com.jd.dh.video_inquire.manager.IVideoCallManager
import com.jd.dh.video_inquire.manager.IVideoCallView
import com.jd.dh.video_inquire.manager.VideoCallManager
import com.jd.dh.video_inquire.manager.VideoCallingState
import com.jd.dh.video_inquire.manager.state.IVideoCallState
import com.jd.dh.video_inquire.manager.state.VideoCallState
import com.jd.dh.video_inquire.utils.DragHelper
import com.jd.dh.video_inquire.utils.WindowDragHelper
import com.jd.dh.video_inquire.utils.visible
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * ================================================
 * Describe: 小窗试图
 * ================================================
 */
class VideoCallFloatWindow(private var context: Context, private val vcm: IVideoCallManager) : IVideoCallView,
        DragHelper.OnDragListener, ActivityManagerUtil.ForegroundStatusChangeListener {

    private var rootView: View
    private var videoView: TXCloudVideoView
    private var viewDraggable: View
    private var tvState: TextView
    private var dragHelper: WindowDragHelper

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.window_video_call_float, null)
        videoView = rootView.findViewById(R.id.vv_float)
        viewDraggable = rootView.findViewById(R.id.view_draggable)

        viewDraggable.setOnClickListener {
            vcm.switchMode(VideoCallingState.Mode.Normal)
        }

        tvState = rootView.findViewById(R.id.tv_video_call_state_float)


        dragHelper = WindowDragHelper(rootView, viewDraggable, Rect(), this, true)
        dragHelper.attach()

        // Paired with the unregister call in exit.
        ActivityManagerUtil.registerForegroundStatusChangeListener(this)
    }

    override fun onBackground() {
        super.onBackground()

    }

    override fun onForeground() {
        super.onForeground()

    }

    override fun onCallTimeout() {
    }

    override fun onCallWillTimeout() {
    }

    override fun onTalkTimeTicked(second: Int) {
    }

    override fun onTalkTimeReached() {
    }

    override fun onTalkTimeWillReach() {
    }

    override fun onMuteSwitched(mute: VideoCallingState.Mute) {
    }

    override fun onStuffVisibilitySwitched(visibility: Boolean) {
    }

    override fun onCameraSwitched(camera: VideoCallingState.Camera) {
    }

    override fun onVisualSwitched(visual: VideoCallingState.Visual) {
    }

    override fun onDisconnect() {
    }

    override fun exit() {
        videoView.stop(true)
        dragHelper.detach()
        ActivityManagerUtil.unregisterForegroundStatusChangeListener(this)
    }

    override fun onExit() {
        super.onExit()
        // Cancels and hangs up through the manager before releasing this view, so onExit ends the
        // call as well as the window.
        vcm.cancel()
        vcm.hangUp()
        exit()
    }

    /**
     * Shows the label and sets msg; with finish true it also runs exit, which failure and error
     * use. An empty msg, as from onCallSuccess, leaves the label visible but blank.
     */
    private fun refreshCallStatus(msg: String, finish: Boolean = false) {
        tvState.visible()
        tvState.text = msg

        if (finish) {
            exit()
        }
    }

    override fun refreshStatus(status: IVideoCallState) {
        // Only Calling and HangingUp are mapped; any other state leaves the label as it is.
        // HangingUp passes null so that onStartHangUp falls back to its default text.
        if (status == VideoCallState.Calling) {
            onStartCall()
        } else if (status == VideoCallState.HangingUp) {
            onStartHangUp(null)
        }
    }

    override fun onStartCall() {
        refreshCallStatus("正在呼叫")
    }

    override fun onCallSuccess() {
        refreshCallStatus("")
    }

    override fun onCallFail() {
        refreshCallStatus("呼叫失败", true)
    }

    override fun onError() {
        refreshCallStatus("呼叫失败", true)
    }

    override fun onCancel() {
    }

    override fun onStartHangUp(msg: String?) {
        // A null or empty msg falls back to the call-ended text; for example,
        // refreshStatus(HangingUp) passes null and shows it.
        refreshCallStatus(if (msg.isNullOrEmpty()) "通话结束" else msg)
    }

    override fun onHangUpSuccess() {
        // The view is released before the listener is told, and the listener is reached only when
        // vcm is a VideoCallManager.
        exit()
        if (vcm is VideoCallManager) {
            vcm.normalModeListener?.onHangUpSuccess()
        }
    }

    /**
     * Only the patient view is exposed here; the doctor and initial local getters return null.
     */
    override fun getPatientVideoView(): TXCloudVideoView {
        return videoView
    }

    override fun getDoctorVideoView(): TXCloudVideoView? {
        return null
    }

    override fun getInitLocalVideoView(): TXCloudVideoView? {
        return null
    }

    override fun onDragStart(view: View, helper: DragHelper): Boolean {
        return false
    }

    override fun onDrag(view: View, helper: DragHelper): Boolean {
        return false
    }

    override fun onDragEnd(view: View, helper: DragHelper): Boolean {
        return false
    }
}
