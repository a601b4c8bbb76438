/*
 * Defines the calls a player takes: starting a URL, pause, resume, stop, seeking, volume and mute,
 * and final release.
 */
package com.zaldetra.iptv.windows.player

/**
 * Cross-platform player abstraction.
 */
interface IPlayer {
    /**
     * Callers that omit vod get false.
     */
    fun play(url: String, vod: Boolean = false)
    /** Audio-only playback of [url]. */
    fun playAudioOnly(url: String)
    fun pause()
    fun resume()
    fun stop()
    fun seekTo(positionMs: Long)

    fun isPlaying(): Boolean
    fun setVolume(volume: Int)
    fun getVolume(): Int
    fun toggleMute()

    fun release()
}
