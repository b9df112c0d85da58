/*
 * The call's life: Idle, Calling, Talking, then HangingUp back to Idle.
 */
package com.jd.dh.video_inquire.manager.state

interface IVideoCallState

enum class VideoCallState : IVideoCallState {
    Idle, Calling, Talking, HangingUp
}
