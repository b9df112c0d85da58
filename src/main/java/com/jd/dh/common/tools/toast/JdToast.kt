/*
 * Shows a short toast, using the Application held in AppParam.
 */
package com.jd.dh.common.tools.toast

import android.widget.Toast
import com.jd.dh.common.AppParam

object JdToast {

    fun toast(msg: String) {
        Toast.makeText(AppParam.application, msg, Toast.LENGTH_SHORT).show()
    }
}
