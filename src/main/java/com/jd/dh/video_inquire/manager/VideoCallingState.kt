/*
 * Is a mutable holder for one call's runtime values: config, room id, signature, lifecycle state
 * and the current toggles. A new instance starts idle, unmuted, on the front camera, showing the
 * patient, in normal mode.
 */
package com.jd.dh.video_inquire.manager

import com.jd.dh.video_inquire.manager.state.IVideoCallState
import com.jd.dh.video_inquire.manager.state.VideoCallState

class VideoCallingState {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var callingConfig: CallingConfig

    var roomId: Int = 0
    var signature: String? = null
    var state: IVideoCallState = VideoCallState.Idle
    var mute: Mute = Mute.Off
    var camera: Camera = Camera.Front
    var time: Long = -1
    var visual: Visual = Visual.Patient
    /**
     * Despite its name, float holds any Mode, including Normal.
     */
    var float: Mode = Mode.Normal


    enum class Camera {
        Front, Back
    }

    enum class Visual {
        Doctor, Patient
    }

    enum class Mute {
        On, Off
    }

    enum class Mode {
        Normal, Float, BackgroundFloat, DummyFloat, BackgroundDummyFloat
    }
}
