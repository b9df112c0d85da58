/*
 * Shows and controls one video call for the doctor. On creation it binds its views and routes
 * every control to VideoCallManager. It then takes up the call already going on, places a new call
 * from the intent extras, or finishes when neither applies. After that the manager drives the
 * screen through IVideoCallView: state text, talk timer, button labels, and which TXCloudVideoView
 * each video goes into.
 */
package com.jd.dh.video_inquire.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jd.dh.common.base.activity.BaseActivity
import com.jd.dh.common.utils.ScreenUtil
import com.jd.dh.video_inquire.R
import com.jd.dh.video_inquire.manager.IVideoCallView
import com.jd.dh.video_inquire.manager.VideoCallManager
import com.jd.dh.video_inquire.manager.VideoCallingState
import com.jd.dh.video_inquire.manager.state.IVideoCallState
import com.jd.dh.video_inquire.manager.state.VideoCallState
import com.jd.dh.video_inquire.utils.DragHelper
import com.jd.dh.video_inquire.utils.VideoCallUtils
import com.jd.dh.video_inquire.utils.ViewDragHelper
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * The call screen: places the call that the deep link carries, or takes up the call going on.
 */
class VideoCallActivity : BaseActivity(), IVideoCallView, DragHelper.OnDragListener {

    private lateinit var vvLarge: TXCloudVideoView
    private lateinit var vvSmall: TXCloudVideoView
    private lateinit var tvState: TextView
    private lateinit var tvTime: TextView
    private lateinit var llStuff: View
    private lateinit var btnMute: TextView
    private lateinit var btnCamera: TextView
    private lateinit var btnVisual: TextView

    /**
     * Read anew on each use, because the manager replaces its callingState when a call is
     * released.
     */
    private val config get() = VideoCallManager.callingState.callingConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        vvLarge = findViewById(R.id.vv_large)
        vvSmall = findViewById(R.id.vv_small)
        tvState = findViewById(R.id.tv_video_call_state)
        tvTime = findViewById(R.id.tv_video_call_time)
        llStuff = findViewById(R.id.ll_video_call_stuff)
        btnMute = findViewById(R.id.btn_video_call_mute)
        btnCamera = findViewById(R.id.btn_video_call_camera)
        btnVisual = findViewById(R.id.btn_video_call_visual)

        // Each control only asks the manager; labels and views change when the manager calls back
        // into this screen.
        vvLarge.setOnClickListener { VideoCallManager.toggleStuffVisibility() }
        btnMute.setOnClickListener { VideoCallManager.toggleMute() }
        btnCamera.setOnClickListener { VideoCallManager.switchCamera() }
        btnVisual.setOnClickListener { VideoCallManager.toggleVisual() }
        findViewById<View>(R.id.btn_video_call_hang_up).setOnClickListener { VideoCallManager.willHangUp() }
        findViewById<View>(R.id.btn_video_call_float).setOnClickListener {
            VideoCallManager.switchMode(VideoCallingState.Mode.Float)
        }
        // The whole display, from 0,0 to its pixel width and height, bounds the drag of the small
        // video.
        val screen = Rect(0, 0, ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenHeight(this))
        ViewDragHelper(vvSmall, vvSmall, screen, this).attach()

        val callingConfig = VideoCallUtils.retrieveCallingConfig(intent.extras)
        // Any call going on is taken up, whatever the extras carry. This screen becomes the call
        // screen, and switchMode makes the previous view exit; this is how a second screen for the
        // same patient closes the first.
        if (VideoCallManager.state != VideoCallState.Idle) {
            VideoCallManager.normalModeListener = this
            VideoCallManager.switchMode(VideoCallingState.Mode.Normal)
        } else if (callingConfig != null) {
            VideoCallManager.call(callingConfig, this)
        } else {
            // With no call going on and no usable config there is nothing to show.
            finish()
        }
    }

    private fun show(text: String) {
        tvState.text = text
    }

    override fun getDoctorVideoView(): TXCloudVideoView = vvSmall

    override fun getPatientVideoView(): TXCloudVideoView = vvLarge

    /**
     * While calling, the own preview fills the large view; once talking, the manager uses the
     * patient and doctor views instead.
     */
    override fun getInitLocalVideoView(): TXCloudVideoView = vvLarge

    /**
     * States other than Calling and Talking leave the text as it is. The labels are resynced
     * because a screen that takes up a call has not seen the earlier toggles.
     */
    override fun refreshStatus(status: IVideoCallState) {
        when (status) {
            VideoCallState.Calling -> onStartCall()
            VideoCallState.Talking -> onCallSuccess()
        }
        onMuteSwitched(VideoCallManager.callingState.mute)
        onCameraSwitched(VideoCallManager.callingState.camera)
        onVisualSwitched(VideoCallManager.callingState.visual)
    }

    override fun onStartCall() = show("正在呼叫")

    override fun onCallSuccess() = show("通话中")

    override fun onCallWillTimeout() = show(config.callingTimeoutReminderText)

    override fun onCallTimeout() = show(config.callingTimeoutText)

    override fun onCallFail() = show("呼叫失败")

    override fun onTalkTimeReached() = show(config.talkingTimeoutText)

    override fun onTalkTimeWillReach() = show(config.talkingTimeoutReminderText)

    override fun onTalkTimeTicked(second: Int) {
        // Minutes and seconds: 75 gives 01:15. Minutes are not wrapped into hours, so 3600 gives
        // 60:00.
        tvTime.text = String.format("%02d:%02d", second / 60, second % 60)
    }

    override fun onError() = show("通话异常")

    override fun onCancel() = show("已取消")

    /**
     * With no message, as on the doctor's own hang-up, a fixed end text is shown.
     */
    override fun onStartHangUp(msg: String?) = show(if (msg.isNullOrEmpty()) "通话结束" else msg)

    override fun onHangUpSuccess() = finish()

    override fun onDisconnect() = show("网络连接已断开")

    override fun onCameraSwitched(camera: VideoCallingState.Camera) {
        // Each label names the setting that a press would switch to, so it always shows the
        // opposite of the current one.
        btnCamera.text = if (camera == VideoCallingState.Camera.Front) "后置摄像头" else "前置摄像头"
    }

    override fun onMuteSwitched(mute: VideoCallingState.Mute) {
        btnMute.text = if (mute == VideoCallingState.Mute.On) "取消静音" else "静音"
    }

    override fun onVisualSwitched(visual: VideoCallingState.Visual) {
        btnVisual.text = if (visual == VideoCallingState.Visual.Patient) "看自己" else "看患者"
    }

    override fun onStuffVisibilitySwitched(visibility: Boolean) {
        llStuff.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    /**
     * A float mode leaves the screen; Normal brings it back.
     */
    override fun onModeSwitched(mode: VideoCallingState.Mode) {
        if (mode == VideoCallingState.Mode.Normal) {
            // REORDER_TO_FRONT brings the existing instance of this screen forward instead of
            // stacking a new one.
            startActivity(Intent(this, VideoCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        } else {
            // Float modes send the whole task back, while the call goes on in the float view the
            // manager now talks to.
            moveTaskToBack(true)
        }
    }

    /**
     * The manager calls this when another view replaces this screen as the current one.
     */
    override fun exit() = finish()

    /**
     * Returning false from all three callbacks leaves the moving and any edge snapping on release
     * to the helper.
     */
    override fun onDragStart(view: View, helper: DragHelper): Boolean = false

    override fun onDrag(view: View, helper: DragHelper): Boolean = false

    override fun onDragEnd(view: View, helper: DragHelper): Boolean = false
}
