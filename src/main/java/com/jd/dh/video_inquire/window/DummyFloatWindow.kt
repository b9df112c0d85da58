/*
 * Implements the call-view interface with no display: the state callbacks do nothing and the three
 * video-view getters return null. The one exception is onHangUpSuccess, which passes the finished
 * hang-up on to the manager's normal-mode listener when the manager is a VideoCallManager. The
 * manager can therefore drive this object like any view and still reach that listener at hang-up.
 */
package com.jd.dh.video_inquire.window

import android.content.Context

import com.jd.dh.video_inquire.manager.IVideoCallManager
import com.jd.dh.video_inquire.manager.IVideoCallView
import com.jd.dh.video_inquire.manager.VideoCallManager
import com.jd.dh.video_inquire.manager.VideoCallingState
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * ================================================
 * Describe: 桩悬浮窗
 * ================================================
 */
class DummyFloatWindow(private var context: Context, val vcm: IVideoCallManager) : IVideoCallView {
    override fun exit() {

    }

    override fun onStartCall() {
    }

    override fun onCallSuccess() {
    }

    override fun onCallTimeout() {

    }

    override fun onCallWillTimeout() {
    }

    override fun onCallFail() {
    }

    override fun onError() {
    }

    override fun onCancel() {
    }

    override fun onStartHangUp(msg: String?) {
    }

    override fun onHangUpSuccess() {
        // The type check smart-casts the vcm val so normalModeListener is reachable; with any
        // other IVideoCallManager nothing happens.
        if (vcm is VideoCallManager) {
            vcm.normalModeListener?.onHangUpSuccess()
        }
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

    /**
     * All three getters return null, so this view offers no surface for patient, doctor or initial
     * local video.
     */
    override fun getPatientVideoView(): TXCloudVideoView? {
        return null
    }

    override fun getDoctorVideoView(): TXCloudVideoView? {
        return null
    }

    override fun getInitLocalVideoView(): TXCloudVideoView? {
        return null
    }
}
