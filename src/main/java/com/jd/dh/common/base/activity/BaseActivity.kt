/*
 * Common base class for the app's activities; it adds nothing to Activity.
 */
package com.jd.dh.common.base.activity

import android.app.Activity

open class BaseActivity : Activity()
