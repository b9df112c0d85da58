package com.jd.dh.video_inquire.utils.player

import java.io.InputStream

/**
 * ================================================
 * Describe: 播放管理接口
 * ================================================
 */
interface IPlayer {
    /**
     * 准备播放文件
     */
    fun prepare(stream: InputStream) {}

    /**
     * 准备播放资源文件
     */
    fun prepare(audioResId: Int) {}

    /**
     * 开始播放
     */
    fun play()


    //暂停
    fun pause()

    //恢复
    fun resume()

    //停止
    fun stop()

    //释放资源
    fun release()
}
