/*
 * Defines the call controller contract. User actions such as call, hang up, cancel, the toggles
 * and mode switching sit alongside room and remote-peer callbacks that the RTC listener forwards.
 * The current lifecycle is held in state, and results go to the view given to call or
 * setVideoListener. Ringing and release default to no-ops.
 */
package com.jd.dh.video_inquire.manager

import com.jd.dh.video_inquire.manager.state.IVideoCallState

interface IVideoCallManager {

    var state: IVideoCallState

    fun call(params: CallingConfig, listener: IVideoCallView)

    fun willCall()

    fun willHangUp()

    fun willCancel()

    fun setVideoListener(listener: IVideoCallView)

    fun getVideoListener(): IVideoCallView?

    fun switchCamera()

    fun toggleMute()

    fun toggleVisual()

    fun toggleStuffVisibility()

    fun startRing() {

    }

    fun stopRing() {

    }

    fun switchMode(mode: VideoCallingState.Mode)

    fun hangUp()

    fun cancel()

    fun onEnterRoomSuccess()

    fun onExitRoomSuccess()

    fun onEnterRoomFailed()

    fun onExitRoomFailed()

    fun onPatientAccept(userId: String?)

    fun onPatientHangUp(userId: String?, reason: Int)

    fun onPatientReject()

    fun onConnectionLost()

    fun onReEnter()

    fun release() {

    }

}
