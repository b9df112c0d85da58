/*
 * Passes system call-state changes to registered callbacks that are held through weak references.
 * One PhoneStateListener is created lazily. It turns the idle, off-hook and ringing states into
 * onPhoneHungUp, onPhoneTalk and onPhoneRing on each callback that is still alive. startListen
 * registers a callback and subscribes that listener with the TelephonyManager, while stopListen
 * unsubscribes only if the listener was ever created. Callbacks can also be added or removed
 * without changing the subscription.
 */
package com.jd.dh.video_inquire.utils

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.jd.dh.common.AppParam
import java.lang.ref.WeakReference

object TelephonyHelper {

    /**
     * Each method has an empty default body, so an implementer overrides only the states it cares
     * about.
     */
    interface CallListener {
        fun onPhoneHungUp() {}

        fun onPhoneRing() {}

        fun onPhoneTalk() {}
    }

    /**
     * Set inside the lazy initializer, so stopListen can tell whether the listener exists without
     * forcing it to be created.
     */
    private var phoneStateListenerInited = false

    /**
     * Weak references let callbacks be garbage-collected without unregistering. Cleared entries
     * stay in the list until removeListener prunes them, and dispatch skips them through get()?.
     */
    private val listenerList = mutableListOf<WeakReference<CallListener>>()

    private val phoneStateListener: PhoneStateListener by lazy {
        phoneStateListenerInited = true
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        listenerList.forEach { it.get()?.onPhoneHungUp() }
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        listenerList.forEach {
                            it.get()?.onPhoneTalk()
                        }
                    }
                    TelephonyManager.CALL_STATE_RINGING -> {
                        listenerList.forEach { it.get()?.onPhoneRing() }
                    }
                }
                super.onCallStateChanged(state, incomingNumber)
            }
        }
    }

    // 开始系统来电监听
    fun startListen(listener: CallListener? = null) {
        // A null argument registers nothing but still subscribes the system listener.
        addListener(listener)
        val tm = AppParam.application?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        try {
            tm?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopListen() {
        // Reading phoneStateListener here would create it only to unsubscribe it, so return early
        // if it was never built.
        if (!phoneStateListenerInited) {
            return
        }
        val tm = AppParam.application?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        try {
            tm?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 注册系统来电监听
    fun addListener(listener: CallListener?) {
        if (listener != null) {
            // Matches by equality with each live referent, so registering the same callback twice
            // keeps one entry.
            var hasContain = false
            listenerList.forEach {
                if (it.get() == listener)
                    hasContain = true
            }
            if (!hasContain)
                listenerList.add(WeakReference(listener))
        }
    }

    // 解除注册系统来电监听
    fun removeListener(listener: CallListener) {
        // Also drops entries whose callback has already been collected.
        listenerList.removeAll { it.get() == null || it.get() == listener }
    }
}
