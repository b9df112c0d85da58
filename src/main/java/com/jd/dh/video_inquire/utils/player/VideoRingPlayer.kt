/*
 * Loops a raw audio resource through one MediaPlayer made from the application context; play,
 * pause, resume and stop act only after prepare and do nothing while mp is null.
 */
package com.jd.dh.video_inquire.utils.player

import android.content.Context
import android.media.MediaPlayer

/**
 * ================================================
 * Describe: 播放器（响铃）
 * ================================================
 */
class VideoRingPlayer(context: Context) : IPlayer {

    private var mContext = context.applicationContext

    private var mp: MediaPlayer? = null

    override fun prepare(audioResId: Int) {
        // Frees any earlier player so that repeated prepare calls never hold two.
        mp?.release()
        mp = MediaPlayer.create(mContext, audioResId)
        mp?.isLooping = true
    }

    override fun play() {
        mp?.start()
    }

    override fun pause() {
        mp?.pause()
    }

    override fun resume() {
        mp?.start()
    }

    override fun stop() {
        mp?.stop()
    }

    override fun release() {
        mp?.stop()
        mp?.release()
        mp = null
    }
}
