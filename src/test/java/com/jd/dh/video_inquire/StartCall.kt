package com.jd.dh.video_inquire

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.jd.dh.video_inquire.activity.VideoCallActivity
import com.jd.dh.video_inquire.activity.VideoCallProxyActivity
import com.jd.dh.video_inquire.manager.VideoCallManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (README): the host's part under Robolectric. It opens the entry screen with the extras
 * given as -D properties, follows its deep link to the call screen and prints what that shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartCall {

    @Test
    fun start() {
        val extras = Bundle()
        listOf("patient_id", "patient_name", "from_user_id").forEach { extras.putString(it, System.getProperty(it)) }
        System.getProperty("app_id")?.let { extras.putInt("app_id", it.toInt()) }
        val entry = Robolectric.buildActivity(VideoCallProxyActivity::class.java, Intent().putExtras(extras)).setup().get()
        val link = shadowOf(entry).nextStartedActivity ?: return println("The entry screen closed: no call.")
        check(entry.packageManager.resolveActivity(link, 0)!!.activityInfo.name == VideoCallActivity::class.java.name)
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Call screen for ${extras.getString("patient_name")}: " +
            "${screen.findViewById<TextView>(R.id.tv_video_call_state).text}; manager state: ${VideoCallManager.state}")
    }
}
