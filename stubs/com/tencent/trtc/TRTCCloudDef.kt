/*
 * Stand-in for TRTCCloudDef of the TRTC real-time video SDK: the room parameters and the scene
 * that this module passes to TRTCCloud.enterRoom.
 */
package com.tencent.trtc

class TRTCCloudDef {

    class TRTCParams(val sdkAppId: Int, val userId: String?, val userSig: String?, val roomId: Int)

    companion object {
        const val TRTC_APP_SCENE_VIDEOCALL = 0
    }
}
