/*
 * Robolectric tests that run the module as the app does. CallTest builds activities, advances the
 * main looper's clock and records each call a view receives; ManagerTest and ScreenTest build on
 * it. ManagerTest drives VideoCallManager with a recording view and checks the event order, TRTC
 * bindings, ring player and timers. ScreenTest goes through the entry screen, the call screen and
 * the float windows. Patient and cloud events are played by calling the room listener the manager
 * installed. Every test ends through endCall, so the shared manager starts the next test Idle.
 */
package com.jd.dh.video_inquire

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.jd.dh.common.utils.ScreenUtil
import com.jd.dh.video_inquire.activity.VideoCallActivity
import com.jd.dh.video_inquire.activity.VideoCallProxyActivity
import com.jd.dh.video_inquire.manager.CallingConfig
import com.jd.dh.video_inquire.manager.IVideoCallView
import com.jd.dh.video_inquire.manager.VideoCallManager
import com.jd.dh.video_inquire.manager.VideoCallTrtcListener
import com.jd.dh.video_inquire.manager.VideoCallingState.Mode
import com.jd.dh.video_inquire.manager.state.VideoCallState
import com.jd.dh.video_inquire.utils.TelephonyHelper
import com.jd.dh.video_inquire.utils.VideoCallUtils
import com.jd.dh.video_inquire.window.DummyFloatWindow
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.time.Duration

/** The module as the app runs it; the patient and the cloud are played through the TRTC stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class CallTest {

    protected val app get() = RuntimeEnvironment.getApplication()
    protected val trtc get() = TRTCCloud.sharedInstance(app)
    /**
     * The listener that the manager installs in call(). Tests fire room events through it, so it
     * exists only once a call has started.
     */
    protected val cloud get() = trtc.getListener()!!
    /**
     * Method names, with their arguments, that recording views were told, in order.
     */
    protected val events = mutableListOf<String>()
    /**
     * One video view per getter name, so tests can check which getter's view TRTC was given.
     */
    protected val views = mutableMapOf<String, TXCloudVideoView>()
    /**
     * Every activity built, so that endCall can destroy those still alive.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /**
     * Short limits in seconds, as the timed tests show: calling warns at 2 and times out at 4, and
     * talking warns at 2 and ends at 3.
     */
    protected fun config(patient: String = "p1") =
        CallingConfig(1400, "doc1", patient, "张三", 0, 0, null, "d1", 4, "无应答", 2, "不在身边", 3, "已结束", 2, "剩1分钟")

    /**
     * The whole config under video_call_config, plus patient_id as a plain extra.
     */
    protected fun extras(patient: String = "p1") =
        Intent().putExtras(Bundle().apply { putSerializable("video_call_config", config(patient)) }).putExtra("patient_id", patient)

    /**
     * setup takes the activity through create, start and resume, which also fires the lifecycle
     * callbacks that the manager watches.
     */
    protected fun <T : Activity> controller(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup()

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = controller(type, intent).get()

    /**
     * Advances the main looper's clock, running posts that fall due, such as the manager's
     * one-second ticker.
     */
    protected fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Presses on view, moves by (dx, dy) and lets go: a tap when both are 0. */
    protected fun drag(view: View, dx: Int, dy: Int) {
        // The up event repeats the move's position, so the single move covers the whole distance.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 0, 0), Triple(MotionEvent.ACTION_MOVE, dx, dy),
                Triple(MotionEvent.ACTION_UP, dx, dy))) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))
        }
    }

    /** A view that records what it is told and hands out a video view for each getter. */
    protected fun recorder(): IVideoCallView = record { views.getOrPut(it) { TXCloudVideoView(app) } }

    /**
     * A dynamic proxy of T. Getters are answered by answer, which gives null by default. Every
     * other method is recorded as name(args), or just its name when it has no arguments, and
     * returns null.
     */
    protected inline fun <reified T> record(crossinline answer: (String) -> Any? = { null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.name.startsWith("get")) answer(method.name)
            else null.also { events += method.name + (args?.joinToString(",", "(", ")") ?: "") }
        } as T

    /** Ends the call left and closes the screens, so that the next test starts idle. */
    @After
    fun endCall() {
        // cancel acts only while Calling and hangUp only while Talking, so one of them ends
        // whatever call is left; the idle then lets the room exit come back and close it.
        VideoCallManager.cancel()
        VideoCallManager.hangUp()
        idle(1000)
        // Pause, stop and destroy run in order, so the counts ActivityManagerUtil keeps stay
        // balanced.
        controllers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }
}

class ManagerTest : CallTest() {

    /**
     * The last MediaPlayer created, taken as the ring's player.
     */
    private var ring: MediaPlayer? = null

    @Before
    fun playRing() {
        // Gives every media a 1000 ms duration with no preparation delay, so the ring can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> ring = player }
    }

    private fun call(answer: Boolean) {
        VideoCallManager.call(config(), recorder())
        // Lets the room entry succeed, which starts the ring while Calling.
        idle(100)
        // The patient joining the room counts as the answer.
        if (answer) cloud.onRemoteUserEnterRoom("p1")
    }

    private fun assertIdle() {
        assertEquals(VideoCallState.Idle, VideoCallManager.state)
        // END is the player's state after release.
        assertEquals(State.END, shadowOf(ring).state)
    }

    @Test
    fun unansweredCallRingsThenTimesOut() {
        call(false)
        assertEquals(listOf(1400, "doc1"), listOf(trtc.params!!.sdkAppId, trtc.params!!.userId))
        // Before an answer, the preview goes into the initial local view.
        assertSame(views["getInitLocalVideoView"], trtc.localView)
        assertEquals(State.STARTED, shadowOf(ring).state)
        // Trace: second 2 warns, second 4 ends the call, and the room exit then closes it.
        idle(4000)
        assertEquals(listOf("refreshStatus(Calling)", "onStartCall", "onCallWillTimeout", "refreshStatus(HangingUp)",
            "onCallTimeout", "refreshStatus(Idle)", "onHangUpSuccess"), events)
        assertNull(trtc.params)
        assertIdle()
    }

    @Test
    fun answeredCallTalksUntilTheTalkTimeoutAndLeavesNothingRunning() {
        call(true)
        assertEquals(State.END, shadowOf(ring).state)
        assertEquals(VideoCallState.Talking, VideoCallManager.state)
        // With the default visual, the patient stream fills the patient view and the doctor's
        // preview fills the doctor view.
        assertSame(views["getPatientVideoView"], trtc.remoteViews["p1"])
        assertSame(views["getDoctorVideoView"], trtc.localView)
        events.clear()
        // Runs far past the 3 s limit, so the list also shows that nothing ticks after the end.
        idle(10000)
        assertEquals(listOf("onTalkTimeTicked(1)", "onTalkTimeTicked(2)", "onTalkTimeWillReach", "onTalkTimeTicked(3)",
            "refreshStatus(HangingUp)", "onTalkTimeReached", "refreshStatus(Idle)", "onHangUpSuccess"), events)
        // release stopped the local preview.
        assertNull(trtc.localView)
        assertIdle()
    }

    @Test
    fun everyWayOfEndingIsToldOnceAndEndsIdle() {
        // Each way of ending, paired with whether the patient answered first. The two error codes
        // reach close directly, and the extra cancel and hangUp calls afterwards must add nothing.
        for ((told, answer, end) in listOf<Triple<String, Boolean, () -> Unit>>(
                Triple("onCancel", false) { VideoCallManager.willHangUp() },
                Triple("onStartHangUp(null)", true) { VideoCallManager.willHangUp() },
                Triple("onStartHangUp(对方已挂断)", true) { cloud.onRemoteUserLeaveRoom("p1", 0) },
                Triple("onStartHangUp(对方已拒绝)", false) { VideoCallManager.onPatientReject() },
                Triple("onCallFail", false) { cloud.onError(-3301, "enter", null) },
                Triple("onError", true) { cloud.onError(-3325, "exit", null) })) {
            call(answer)
            events.clear()
            end()
            VideoCallManager.cancel()
            VideoCallManager.hangUp()
            idle(100)
            // The message names the way of ending that failed.
            assertEquals(told, listOf(told), events.filter { it == told })
            assertIdle()
        }
    }

    @Test
    fun willCallRedialsOnlyWhenIdleAndTheViewHearsOfALostConnection() {
        call(false)
        // Ignored while a call is going on.
        VideoCallManager.willCall()
        VideoCallManager.willHangUp()
        idle(100)
        // The manager is now idle, so the last config is dialled again.
        VideoCallManager.willCall()
        assertEquals(2, events.count { it == "onStartCall" })
        assertEquals(VideoCallState.Calling, VideoCallManager.state)
        assertEquals("doc1", trtc.params!!.userId)
        cloud.onConnectionLost()
        assertEquals("onDisconnect", events.last())
    }

    @Test
    fun phoneStatesReachEachListenerOnceAndAnsweringEndsTheVideoCall() {
        val listener = object : TelephonyHelper.CallListener {
            override fun onPhoneRing() { events += "ring" }
            override fun onPhoneHungUp() { events += "idle" }
        }
        call(true)
        // Added twice but told only once, as the expected ring and idle entries show.
        repeat(2) { TelephonyHelper.addListener(listener) }
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "10086")
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        TelephonyHelper.removeListener(listener)
        // Removed, so this ring reaches only the manager.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "10086")
        assertEquals(listOf("ring", "idle"), events.filter { it == "ring" || it == "idle" })
        assertEquals(VideoCallState.Talking, VideoCallManager.state)
        // Answering a phone call hangs up the video talk.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        idle(100)
        assertIdle()
    }

    @Test
    fun callingConfigComesWholeOrKeyByKeyWithDefaults() {
        val whole = config()
        // A whole config comes back as the same instance, and a null bundle gives null.
        assertSame(whole, VideoCallUtils.retrieveCallingConfig(Bundle().apply { putSerializable("video_call_config", whole) }))
        assertNull(VideoCallUtils.retrieveCallingConfig(null))
        val byKey = VideoCallUtils.retrieveCallingConfig(Bundle().apply {
            // Not a config, so the config is built key by key. Unset keys take the defaults the
            // expected list shows, for example a calling reminder of 30 and a talk limit of 900.
            putSerializable("video_call_config", "not a config")
            putInt("app_id", 7)
            putString("patient_id", "p9")
            putInt("call_time_out", 20)
        })!!
        assertEquals(listOf(7, "p9", null, 20, "对方无应答", 30, "对方手机可能不在身边", 900, "问诊已结束", 840, "距离本次问诊结束仅剩1分钟"),
            with(byKey) { listOf(appId, toUserId, toUserName, callingTimeout, callingTimeoutText, callingTimeoutReminder,
                callingTimeoutReminderText, talkingTimeout, talkingTimeoutText, talkingTimeoutReminder, talkingTimeoutReminderText) })
    }

    @Test
    fun trtcEventsReachTheManager() {
        // A recording manager shows which calls each room event becomes.
        val listener = VideoCallTrtcListener(record())
        listOf(0L, 120L).forEach { listener.onEnterRoom(it) }
        // Not every entry result and error code maps to a call; the expected list holds only those
        // that do.
        listOf(-3308, -3316, -100013, -3325, -1).forEach { listener.onError(it, "", null) }
        listener.onRemoteUserEnterRoom("p1")
        listener.onRemoteUserLeaveRoom("p1", 1)
        listener.onExitRoom(2)
        listener.onConnectionLost()
        assertEquals(listOf("onEnterRoomSuccess") + List(3) { "onEnterRoomFailed" } + listOf("onExitRoomFailed",
            "onPatientAccept(p1)", "onPatientHangUp(p1,1)", "onExitRoomSuccess", "onConnectionLost"), events)
    }
}

class ScreenTest : CallTest() {

    private val mode get() = VideoCallManager.callingState.float
    /**
     * Views added to the window manager that hold vv_float, that is, the float windows on show.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filter { it.findViewById<View>(R.id.vv_float) != null }

    /** The call screen as the entry screen's deep link opens it. */
    private fun forward(patient: String = "p1") = shadowOf(launch(VideoCallProxyActivity::class.java, extras(patient))).nextStartedActivity

    /**
     * The overlay permission is set after setup; the manager reads it only when switching mode.
     */
    private fun screen(overlay: Boolean) =
        controller(VideoCallActivity::class.java, extras()).also { ShadowSettings.setCanDrawOverlays(overlay) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun entryAndScreenWithoutSettingsClose() {
        // With no extras, the entry screen finishes and starts nothing.
        val entry = launch(VideoCallProxyActivity::class.java)
        assertTrue(entry.isFinishing)
        assertNull(shadowOf(entry).nextStartedActivity)
        // With no call going on and no config, the call screen finishes.
        assertTrue(launch(VideoCallActivity::class.java).isFinishing)
    }

    @Test
    fun entryForwardsTheExtrasToTheCallScreen() {
        val link = forward()
        assertEquals("jingdong://bundle-video_inquiry/VideoCallActivity", link.dataString)
        assertEquals("p1", link.getStringExtra("patient_id"))
        // The link resolves through the manifest to the call screen.
        assertEquals(VideoCallActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    }

    @Test
    fun busyEntryToastsAndForwardsNothing() {
        // A call with p2 is going on, so an entry for p1 forwards nothing and shows a toast.
        launch(VideoCallActivity::class.java, forward("p2"))
        assertNull(forward("p1"))
        assertEquals("正在视频通话", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callScreenPlacesTheCallAndShowsEachEvent() {
        val activity = launch(VideoCallActivity::class.java, forward())
        val screen = activity.window.decorView
        assertEquals("正在呼叫", screen.text(R.id.tv_video_call_state))
        // Second 2 brings the calling reminder text from the config.
        idle(2000)
        assertEquals("不在身边", screen.text(R.id.tv_video_call_state))
        cloud.onRemoteUserEnterRoom("p1")
        assertEquals("通话中", screen.text(R.id.tv_video_call_state))
        assertSame(screen.findViewById(R.id.vv_large), trtc.remoteViews["p1"])
        idle(1000)
        assertEquals("00:01", screen.text(R.id.tv_video_call_time))
        // One press each: mute on, back camera, doctor visual, and the control panel hidden.
        val buttons = listOf(R.id.btn_video_call_mute, R.id.btn_video_call_camera, R.id.btn_video_call_visual)
        (buttons + R.id.vv_large).forEach { screen.click(it) }
        assertEquals(listOf("取消静音", "前置摄像头", "看患者"), buttons.map { screen.text(it) })
        assertEquals(listOf(true, false), listOf(trtc.audioMuted, trtc.frontCamera))
        // The doctor visual puts the own preview in the large view.
        assertSame(screen.findViewById(R.id.vv_large), trtc.localView)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_video_call_stuff).visibility)
        screen.click(R.id.btn_video_call_hang_up)
        // The doctor's own hang-up sends no message, so the default end text shows.
        assertEquals("通话结束", screen.text(R.id.tv_video_call_state))
        idle(100)
        // The room exit closes the call, and onHangUpSuccess finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSecondScreenForTheSamePatientTakesUpTheCall() {
        val first = launch(VideoCallActivity::class.java, forward())
        cloud.onRemoteUserEnterRoom("p1")
        // Taking up the call makes switchMode exit the first screen.
        val second = launch(VideoCallActivity::class.java, forward())
        assertTrue(first.isFinishing)
        assertSame(second, VideoCallManager.normalModeListener)
        assertSame(second, VideoCallManager.getVideoListener())
        assertEquals("通话中", second.window.decorView.text(R.id.tv_video_call_state))
        assertSame(second.findViewById(R.id.vv_large), trtc.remoteViews["p1"])
    }

    @Test
    fun floatWindowShowsTheCallDragsToASideAndItsTapReturnsToNormal() {
        val screen = screen(true).get()
        // The overlay is allowed, so a real float window opens.
        screen.window.decorView.click(R.id.btn_video_call_float)
        assertEquals(Mode.Float, mode)
        val window = windows.single()
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.tv_video_call_state_float).visibility)
        assertEquals("正在呼叫", window.text(R.id.tv_video_call_state_float))
        val params = window.layoutParams as WindowManager.LayoutParams
        // Drags ten pixels past the left edge and far below the screen.
        drag(window.findViewById(R.id.view_draggable), -params.x - 10, 10000)
        // Window coordinates are centred on the screen. With a 320 px screen and a 100 px window,
        // the left edge is at x = -110, and y ends at the bottom edge.
        assertEquals(-(ScreenUtil.getScreenWidth(app) / 2 - window.width / 2), params.x)
        assertEquals(ScreenUtil.getScreenHeight(app) / 2 - window.height / 2, params.y)
        // A tap on the float window returns the call to Normal and removes the window.
        drag(window.findViewById(R.id.view_draggable), 0, 0)
        assertEquals(Mode.Normal, mode)
        assertTrue(windows.isEmpty())
        assertSame(screen, VideoCallManager.getVideoListener())
    }

    @Test
    fun withoutOverlayPermissionTheDummyWindowStillEndsTheScreen() {
        val screen = screen(false).get()
        screen.window.decorView.click(R.id.btn_video_call_float)
        // Without permission the dummy mode is used and no window is added.
        assertEquals(Mode.DummyFloat, mode)
        assertTrue(VideoCallManager.getVideoListener() is DummyFloatWindow)
        assertTrue(windows.isEmpty())
        cloud.onRemoteUserEnterRoom("p1")
        VideoCallManager.willHangUp()
        idle(100)
        // Ending the call still finishes the screen, though it is not the current view.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backgroundFloatsTheCallAndForegroundBringsItBack() {
        for ((overlay, background) in listOf(true to Mode.BackgroundFloat, false to Mode.BackgroundDummyFloat)) {
            val screen = screen(overlay)
            // Stopping the only screen sends the app to the background.
            screen.pause().stop()
            assertEquals(background, mode)
            assertEquals(if (overlay) 1 else 0, windows.size)
            // Coming back to the foreground returns a background float to Normal.
            screen.restart().resume()
            assertEquals(Mode.Normal, mode)
            assertTrue(windows.isEmpty())
            assertSame(screen.get(), VideoCallManager.getVideoListener())
            // Ends the call and closes the screen before the next permission case.
            endCall()
        }
    }

    @Test
    fun appExitWhileFloatingEndsTheCallAndRemovesTheWindow() {
        val screen = screen(true)
        screen.get().window.decorView.click(R.id.btn_video_call_float)
        // The app's last activity goes while the call is floating.
        screen.pause().stop().destroy()
        assertTrue(windows.isEmpty())
        idle(100)
        assertEquals(VideoCallState.Idle, VideoCallManager.state)
    }

    @Test
    fun smallVideoDragsWithinTheScreenSnapsToTheNearerSideAndStillClicks() {
        val small = launch(VideoCallActivity::class.java, extras()).findViewById<View>(R.id.vv_small)
        val params = small.layoutParams as ViewGroup.MarginLayoutParams
        val maxLeft = app.resources.displayMetrics.widthPixels - small.width
        // Each row gives dx, dy and the expected left margin. With a maxLeft of 200: +101 passes
        // the middle (202 > 200), so the view snaps to 200. The drag far below leaves both margins
        // unchanged. Then -101 leaves 99 (198 is not above 200), so it snaps to 0. The top margin
        // stays at 50 from the first drag.
        for ((dx, dy, left) in listOf(Triple(maxLeft / 2 + 1, 50, maxLeft), Triple(-maxLeft, 10000, maxLeft),
                Triple(-(maxLeft / 2 + 1), 0, 0))) {
            drag(small, dx, dy)
            assertEquals(listOf(left, 50), listOf(params.leftMargin, params.topMargin))
        }
        var clicked = false
        small.setOnClickListener { clicked = true }
        // A tap without movement clicks the view.
        drag(small, 0, 0)
        assertTrue(clicked)
    }
}
