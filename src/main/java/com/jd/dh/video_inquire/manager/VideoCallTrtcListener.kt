/*
 * Translates TRTC SDK callbacks into calls on the given manager and logs most of them. A remote
 * user entering the room is treated as the patient accepting, and a remote user leaving as the
 * patient hanging up.
 */
package com.jd.dh.video_inquire.manager

import android.os.Bundle
import com.jd.dh.common.tools.log.JdLogger
import com.tencent.trtc.TRTCCloudListener

class VideoCallTrtcListener(private val manager: IVideoCallManager): TRTCCloudListener() {

    override fun onConnectionLost() {
        // The base implementation runs before the manager is told.
        super.onConnectionLost()
        manager.onConnectionLost()
    }

    override fun onEnterRoom(time: Long) {
        JdLogger.e("VideoCallTrtcListener", "onEnterRoom -> time: " + time)
        // Only a positive time counts as success; zero or negative values call nothing on the
        // manager.
        if (time > 0) {
            manager.onEnterRoomSuccess()
        }
    }

    override fun onExitRoom(reason: Int) {
        JdLogger.e("VideoCallTrtcListener", "onExitRoom -> reason: " + reason)
        // Every exit reason is reported as a successful exit.
        manager.onExitRoomSuccess()
    }

    override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
        JdLogger.e("VideoCallTrtcListener", "onError -> errCode: " + errCode + ", errMsg: " + errMsg)
        // TRTC error codes for failed room enter/exit
        when (errCode) {
            -3301, -3308 -> manager.onEnterRoomFailed()
            -3316, -3317, -3318, -3319, -3320 -> manager.onEnterRoomFailed()
            -3325 -> manager.onExitRoomFailed()
            -100013 -> {
                manager.onEnterRoomFailed()
            }
        }
    }

    override fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {
        JdLogger.e("VideoCallTrtcListener", "onRemoteUserLeaveRoom -> userId: " + userId + ", reason: " + reason)
        manager.onPatientHangUp(userId, reason)
    }

    override fun onRemoteUserEnterRoom(userId: String?) {
        manager.onPatientAccept(userId)
    }

}
