package com.jd.dh.common.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Fed by the activities' lifecycle: the first started activity brings the app to the foreground,
 * the last stopped one sends it to the background, the last destroyed one ends it.
 */
object ActivityManagerUtil : Application.ActivityLifecycleCallbacks {

    interface ForegroundStatusChangeListener {
        fun onForeground() {}

        fun onBackground() {}

        fun onExit() {}
    }

    private val listeners = mutableListOf<ForegroundStatusChangeListener>()
    private var started = 0
    private var created = 0

    fun registerForegroundStatusChangeListener(listener: ForegroundStatusChangeListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregisterForegroundStatusChangeListener(listener: ForegroundStatusChangeListener) {
        listeners.remove(listener)
    }

    // A copy, as a listener may unregister itself while it is told.
    private fun tell(event: ForegroundStatusChangeListener.() -> Unit) = listeners.toList().forEach(event)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        created++
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) tell { onForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) tell { onBackground() }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (--created == 0) tell { onExit() }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
