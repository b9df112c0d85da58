/*
 * Acts as a pass-through screen: it checks the incoming extras and whether the manager allows a
 * new call, then forwards the same extras to the video call screen by deep link. Every branch
 * calls finish, so this screen does not stay open.
 */
package com.jd.dh.video_inquire.activity

import android.os.Bundle
import com.jd.dh.common.base.activity.BaseActivity
import com.jd.dh.common.tools.toast.JdToast
import com.jd.dh.video_inquire.R
import com.jd.dh.video_inquire.manager.VideoCallManager
import com.weltetia.sdk.deeplink.DeepLinkDispatch

class VideoCallProxyActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call_proxy)
        val args = intent?.extras
        // Without extras there is nothing to forward, so the screen just closes.
        if (args == null) {
            finish()
        } else {
            val patientId = args.getString("patient_id")
            // When the manager refuses, a toast is shown and the return skips the forward below.
            if (!VideoCallManager.isAvailableForNewCalling(patientId)) {
                JdToast.toast("正在视频通话")
                finish()
                return
            }
            //启动正确的页面VideoCallActivity
            DeepLinkDispatch.startActivityDirect(this, "jingdong://bundle-video_inquiry/VideoCallActivity",args)
            finish()
        }
    }

}
