/*
 * Runs the single video call as a state machine that moves from Idle to Calling, then Talking,
 * then HangingUp and back to Idle. A call enters a TRTC room, rings until the patient joins, and
 * ticks once a second against the calling and talking limits. User and patient endings and
 * timeouts go through end, which leaves the room. The room's exit result, or a room failure,
 * reaches close, which goes Idle and releases everything. Events go to currentView, which is
 * either the call screen or a float window put in its place by switchMode.
 */
package com.jd.dh.video_inquire.manager

import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.jd.dh.common.AppParam
import com.jd.dh.common.utils.ActivityManagerUtil
import com.jd.dh.video_inquire.R
import com.jd.dh.video_inquire.manager.VideoCallingState.Camera
import com.jd.dh.video_inquire.manager.VideoCallingState.Mode
import com.jd.dh.video_inquire.manager.VideoCallingState.Mute
import com.jd.dh.video_inquire.manager.VideoCallingState.Visual
import com.jd.dh.video_inquire.manager.state.IVideoCallState
import com.jd.dh.video_inquire.manager.state.VideoCallState
import com.jd.dh.video_inquire.utils.TelephonyHelper
import com.jd.dh.video_inquire.utils.player.VideoRingPlayer
import com.jd.dh.video_inquire.window.DummyFloatWindow
import com.jd.dh.video_inquire.window.VideoCallFloatWindow
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef

/**
 * The one video call going on: it drives the TRTC room, the ring, the timers and the phone
 * listening, and tells the current view (the call screen or a float window) of each event.
 */
object VideoCallManager : IVideoCallManager, TelephonyHelper.CallListener,
        ActivityManagerUtil.ForegroundStatusChangeListener {

    /**
     * The call screen, which a float window hands back to.
     */
    var normalModeListener: IVideoCallView? = null

    /**
     * Replaced by a fresh instance on release, so callers must read it anew rather than keep a
     * reference.
     */
    var callingState = VideoCallingState()
        private set

    /**
     * The view that events go to: the call screen in Normal mode, otherwise a float window.
     */
    private var currentView: IVideoCallView? = null
    /**
     * Kept across release so that willCall can redial the last call.
     */
    private var lastConfig: CallingConfig? = null
    private var patientUserId: String? = null
    private var stuffVisible = true
    private var ringPlayer: VideoRingPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val trtcListener = VideoCallTrtcListener(this)
    /**
     * Requires AppParam.application to be set, as the Application does in onCreate.
     */
    private val context get() = AppParam.application!!
    private val trtc get() = TRTCCloud.sharedInstance(context)

    // Counts the seconds of calling, then of talking, and gives the reminders and timeouts.
    private val ticker = object : Runnable {
        override fun run() {
            val config = callingState.callingConfig
            // The next tick is posted before the limits are checked, so the removeCallbacks in end
            // cancels it; posted afterwards, the ticker would outlive the call. With a calling
            // reminder at 2 and a timeout at 4, second 2 warns and second 4 ends the call.
            val second = (++callingState.time).toInt()
            handler.postDelayed(this, 1000)
            if (state == VideoCallState.Calling) {
                if (second == config.callingTimeoutReminder) currentView?.onCallWillTimeout()
                if (second == config.callingTimeout) end(VideoCallState.Calling) { onCallTimeout() }
            } else {
                currentView?.onTalkTimeTicked(second)
                if (second == config.talkingTimeoutReminder) currentView?.onTalkTimeWillReach()
                if (second == config.talkingTimeout) end(VideoCallState.Talking) { onTalkTimeReached() }
            }
        }
    }

    init {
        // Registered once, when the object is first used, so that background and foreground
        // changes reach the call.
        ActivityManagerUtil.registerForegroundStatusChangeListener(this)
    }

    override var state: IVideoCallState
        get() = callingState.state
        set(value) {
            callingState.state = value
            // Every change reaches the view before any event-specific call that follows it.
            currentView?.refreshStatus(value)
        }

    /**
     * A call with the same patient can be taken up again; any other waits for the one going on.
     */
    fun isAvailableForNewCalling(patientId: String?): Boolean =
        state == VideoCallState.Idle || callingState.callingConfig.toUserId == patientId

    override fun call(params: CallingConfig, listener: IVideoCallView) {
        lastConfig = params
        callingState.callingConfig = params
        normalModeListener = listener
        currentView = listener
        // Setting Calling already sends refreshStatus, and onStartCall follows, so the view hears
        // both.
        state = VideoCallState.Calling
        listener.onStartCall()
        placeVideos()
        trtc.setListener(trtcListener)
        enterRoom()
        // From here on, phone states reach onPhoneTalk; release stops the listening.
        TelephonyHelper.startListen(this)
        startTicker()
    }

    override fun willCall() {
        val config = lastConfig ?: return
        val listener = normalModeListener ?: return
        // Redials only when idle, and only with the last config and call screen, which release
        // leaves in place.
        if (state == VideoCallState.Idle) call(config, listener)
    }

    override fun willHangUp() {
        // Cancels a call that has not been answered. Otherwise it calls hangUp, which acts only
        // while Talking.
        if (state == VideoCallState.Calling) willCancel() else hangUp()
    }

    override fun willCancel() = cancel()

    override fun setVideoListener(listener: IVideoCallView) {
        currentView = listener
    }

    override fun getVideoListener(): IVideoCallView? = currentView

    override fun switchCamera() {
        callingState.camera = if (callingState.camera == Camera.Front) Camera.Back else Camera.Front
        trtc.switchCamera()
        currentView?.onCameraSwitched(callingState.camera)
    }

    override fun toggleMute() {
        callingState.mute = if (callingState.mute == Mute.On) Mute.Off else Mute.On
        trtc.muteLocalAudio(callingState.mute == Mute.On)
        currentView?.onMuteSwitched(callingState.mute)
    }

    override fun toggleVisual() {
        callingState.visual = if (callingState.visual == Visual.Patient) Visual.Doctor else Visual.Patient
        // While Talking, the two streams swap views; before that, only the preview is rebound.
        placeVideos()
        currentView?.onVisualSwitched(callingState.visual)
    }

    override fun toggleStuffVisibility() {
        stuffVisible = !stuffVisible
        currentView?.onStuffVisibilitySwitched(stuffVisible)
    }

    override fun startRing() {
        // Only one player is kept, so a repeated room entry does not start a second ring.
        if (ringPlayer == null) {
            ringPlayer = VideoRingPlayer(context).apply {
                prepare(R.raw.video_call_ring)
                play()
            }
        }
    }

    override fun stopRing() {
        // Does nothing when no player is held, so every ending path may call it.
        ringPlayer?.release()
        ringPlayer = null
    }

    /**
     * A float mode without the overlay permission falls back to its dummy mode.
     */
    override fun switchMode(mode: Mode) {
        val target = if (Settings.canDrawOverlays(context)) mode else when (mode) {
            Mode.Float -> Mode.DummyFloat
            Mode.BackgroundFloat -> Mode.BackgroundDummyFloat
            else -> mode
        }
        val left = currentView
        callingState.float = target
        currentView = when (target) {
            Mode.Normal -> normalModeListener
            Mode.Float, Mode.BackgroundFloat -> VideoCallFloatWindow(context, this)
            else -> DummyFloatWindow(context, this)
        }
        // The call screen is never exited here; it gets onModeSwitched and moves itself. A
        // previous float window, or a screen superseded as normalModeListener, is exited.
        if (left !== normalModeListener) left?.exit()
        placeVideos()
        currentView?.refreshStatus(state)
        normalModeListener?.onModeSwitched(target)
    }

    override fun hangUp() = end(VideoCallState.Talking) { onStartHangUp() }

    override fun cancel() = end(VideoCallState.Calling) { onCancel() }

    override fun onEnterRoomSuccess() {
        if (state == VideoCallState.Calling) startRing()
    }

    override fun onExitRoomSuccess() = close { onHangUpSuccess() }

    override fun onEnterRoomFailed() = close { onCallFail() }

    override fun onExitRoomFailed() = close { onError() }

    override fun onPatientAccept(userId: String?) {
        // Ignored unless Calling, so a join that arrives after a hang-up does nothing.
        if (state != VideoCallState.Calling) return
        stopRing()
        patientUserId = userId
        state = VideoCallState.Talking
        // Restarts the count at 0, so the talk limits count from the moment of the answer.
        startTicker()
        placeVideos()
        currentView?.onCallSuccess()
    }

    override fun onPatientHangUp(userId: String?, reason: Int) =
        end(VideoCallState.Talking) { onStartHangUp("对方已挂断") }

    override fun onPatientReject() = end(VideoCallState.Calling) { onStartHangUp("对方已拒绝") }

    override fun onConnectionLost() {
        currentView?.onDisconnect()
    }

    override fun onReEnter() {
        if (state != VideoCallState.Idle) enterRoom()
    }

    /**
     * Clears the call's running parts but keeps lastConfig, normalModeListener and currentView.
     */
    override fun release() {
        handler.removeCallbacks(ticker)
        stopRing()
        trtc.stopLocalPreview()
        TelephonyHelper.removeListener(this)
        TelephonyHelper.stopListen()
        patientUserId = null
        stuffVisible = true
        callingState = VideoCallingState()
    }

    // Answering a phone call ends the video call.
    override fun onPhoneTalk() = willHangUp()

    override fun onBackground() {
        // Only a call in Normal mode floats when the app goes to the background; a float chosen by
        // the doctor stays as it is.
        if (state != VideoCallState.Idle && callingState.float == Mode.Normal) switchMode(Mode.BackgroundFloat)
    }

    override fun onForeground() {
        // Only background floats come back on foreground; a float the doctor chose remains.
        if (callingState.float == Mode.BackgroundFloat || callingState.float == Mode.BackgroundDummyFloat) {
            switchMode(Mode.Normal)
        }
    }

    private fun enterRoom() {
        val config = callingState.callingConfig
        // The doctor joins as fromUserId; the signature and room id come from callingState.
        trtc.enterRoom(TRTCCloudDef.TRTCParams(config.appId, config.fromUserId, callingState.signature,
                callingState.roomId), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
    }

    private fun startTicker() {
        callingState.time = 0
        // Removing any pending tick first keeps a single chain of ticks, for example when the
        // answer restarts the count during calling.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000)
    }

    // While calling, the own preview fills the first view; in a talk the visual side is large.
    private fun placeVideos() {
        val view = currentView
        val front = callingState.camera == Camera.Front
        // Before the answer only the own preview runs, in the view meant for it.
        if (state != VideoCallState.Talking) {
            trtc.startLocalPreview(front, view?.getInitLocalVideoView())
            return
        }
        // With Visual Patient the patient is large and the doctor small; Visual Doctor swaps them.
        val patientLarge = callingState.visual == Visual.Patient
        trtc.startRemoteView(patientUserId, if (patientLarge) view?.getPatientVideoView() else view?.getDoctorVideoView())
        trtc.startLocalPreview(front, if (patientLarge) view?.getDoctorVideoView() else view?.getPatientVideoView())
    }

    // Leaves the room when the call is in the given state; onExitRoomSuccess then ends it.
    private fun end(from: IVideoCallState, tell: IVideoCallView.() -> Unit) {
        // This guard makes each call end only once: afterwards the state is HangingUp and then
        // Idle, so further cancel or hangUp calls do nothing.
        if (state != from) return
        handler.removeCallbacks(ticker)
        stopRing()
        state = VideoCallState.HangingUp
        currentView?.tell()
        // The exit result arrives later through the room listener and reaches close.
        trtc.exitRoom()
    }

    // The call is over: Idle, the view is told how, and everything is released.
    private fun close(tell: IVideoCallView.() -> Unit) {
        // There is no state guard here, so a room failure closes the call from any state.
        state = VideoCallState.Idle
        currentView?.tell()
        release()
    }
}
