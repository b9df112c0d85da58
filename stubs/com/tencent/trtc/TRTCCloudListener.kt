/*
 * Stand-in for TRTCCloudListener of the TRTC real-time video SDK: the events of the room that
 * this module listens to, each doing nothing unless overridden.
 */
package com.tencent.trtc

import android.os.Bundle

abstract class TRTCCloudListener {

    open fun onConnectionLost() {}

    open fun onEnterRoom(time: Long) {}

    open fun onExitRoom(reason: Int) {}

    open fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {}

    open fun onRemoteUserEnterRoom(userId: String?) {}

    open fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {}
}
