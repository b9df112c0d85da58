/*
 * Builds a CallingConfig from a Bundle. It first uses a serialized instance stored under
 * "video_call_config". Otherwise it assembles one from individual keys. It returns null only when
 * the bundle itself is null.
 */
package com.jd.dh.video_inquire.utils

import android.os.Bundle
import com.jd.dh.video_inquire.manager.CallingConfig

object VideoCallUtils {

    @JvmStatic
    fun retrieveCallingConfig(bundle: Bundle?): CallingConfig? {
        if (bundle == null) return null
        // 从"video_call_config"中直接获取"CallingConfig"类型配置对象
        if (bundle.containsKey("video_call_config")) {
            val bundleConfig = bundle.getSerializable("video_call_config")
            // If the key holds something other than a CallingConfig, execution falls through to
            // per-key extraction.
            if (bundleConfig is CallingConfig) return bundleConfig
        }
        // 若无从"video_call_config"中获取CallingConfig的，尝试逐项提取参数
        val appId = bundle.getInt("app_id")
        val fromUserId = bundle.getString("from_user_id")
        val patientId = bundle.getString("patient_id")
        val patientName = bundle.getString("patient_name")
        val patientGender = bundle.getInt("patient_gender")
        val patientAvatarResId = bundle.getInt("patient_avatar_res_id")
        val patientAvatarPath = bundle.getString("patient_avatar_path")
        val diagId = bundle.getString("diag_id")
        val callTimeOut = bundle.getInt("call_time_out", 60)
        val callingTimeoutText = bundle.getString("call_time_out_text", "对方无应答")
        val callTimeOutReminder = bundle.getInt("call_time_out_reminder", 30)
        val callingTimeoutReminderText = bundle.getString("call_time_out_reminder_text", "对方手机可能不在身边")
        val talkTimeOut = bundle.getInt("talk_time_out", 15 * 60)
        val talkTimeoutText = bundle.getString("talk_time_out_text", "问诊已结束")
        val talkTimeOutReminder = bundle.getInt("talk_time_out_reminder", 14 * 60)
        val talkTimeoutReminderText = bundle.getString("talk_time_out_reminder_text", "距离本次问诊结束仅剩1分钟")
        // Arguments are positional, so their order must match the CallingConfig constructor's
        // parameter order.
        return CallingConfig(
            appId,
            fromUserId,
            patientId,
            patientName,
            patientGender,
            patientAvatarResId,
            patientAvatarPath,
            diagId,
            callTimeOut,
            callingTimeoutText,
            callTimeOutReminder,
            callingTimeoutReminderText,
            talkTimeOut,
            talkTimeoutText,
            talkTimeOutReminder,
            talkTimeoutReminderText
        )
    }
}
