/*
 * Is the callback surface a UI implements for a call controller. It supplies the doctor, patient
 * and initial local video views, and receives events for calling, timeouts, talk-time ticks,
 * hang-up, disconnection and toggle changes. onModeSwitched and refreshStatus default to no-ops.
 */
package com.jd.dh.video_inquire.manager

import com.jd.dh.video_inquire.manager.state.IVideoCallState
import com.tencent.rtmp.ui.TXCloudVideoView

interface IVideoCallView {

    fun getDoctorVideoView(): TXCloudVideoView?

    fun getPatientVideoView(): TXCloudVideoView?

    fun getInitLocalVideoView(): TXCloudVideoView?

    fun onStartCall()

    fun onCallSuccess()

    fun onCallWillTimeout()

    fun onCallTimeout()

    fun onCallFail()

    fun onTalkTimeReached()

    fun onTalkTimeWillReach()

    fun onTalkTimeTicked(second: Int)

    fun onError()

    fun onCancel()

    /**
     * msg defaults to null, so callers may start a hang-up without a message.
     */
    fun onStartHangUp(msg: String? = null)

    fun onHangUpSuccess()

    fun onDisconnect()

    fun onCameraSwitched(camera: VideoCallingState.Camera)

    fun onMuteSwitched(mute: VideoCallingState.Mute)

    fun onVisualSwitched(visual: VideoCallingState.Visual)

    fun onStuffVisibilitySwitched(visibility: Boolean)

    fun onModeSwitched(mode: VideoCallingState.Mode) {

    }

    fun exit()


    fun refreshStatus(status: IVideoCallState) {

    }
}
