package com.jd.dh.common

import android.app.Application

object AppParam {

    /**
     * The running Application, set when it starts.
     */
    var application: Application? = null
}
