/*
 * Publishes the Application through AppParam and feeds every activity lifecycle event to
 * ActivityManagerUtil, which tracks foreground changes for the call.
 */
package com.jd.dh.video_inquire

import android.app.Application
import com.jd.dh.common.AppParam
import com.jd.dh.common.utils.ActivityManagerUtil

class VideoInquireApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppParam.application = this
        registerActivityLifecycleCallbacks(ActivityManagerUtil)
    }
}
