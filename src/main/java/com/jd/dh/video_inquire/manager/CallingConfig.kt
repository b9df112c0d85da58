/*
 * Holds the fixed parameters of one outgoing call. These are the caller and callee ids, the
 * callee's display details, and paired timeout values with their texts for the ringing and talking
 * phases. It is Serializable so it can be carried in a Bundle.
 */
package com.jd.dh.video_inquire.manager

import java.io.Serializable

/**
 * The defaulted gender and avatar id sit before required parameters, so leaving them out forces
 * named arguments for the parameters after them.
 */
class CallingConfig(
        val appId: Int,
        val fromUserId: String?,
        val toUserId: String?,
        val toUserName: String?,
        val toUserGender: Int = 0,
        val toUserAvatarResId: Int = 0,
        val toUserAvatarPath: String?,
        val diagId: String?,
        val callingTimeout: Int,
        val callingTimeoutText: String,
        val callingTimeoutReminder: Int,
        val callingTimeoutReminderText: String,
        val talkingTimeout: Int,
        val talkingTimeoutText: String,
        val talkingTimeoutReminder: Int,
        val talkingTimeoutReminderText: String): Serializable {
}
