/*
 * Writes error messages at error level through Android's Log.
 */
package com.jd.dh.common.tools.log

import android.util.Log

object JdLogger {

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
