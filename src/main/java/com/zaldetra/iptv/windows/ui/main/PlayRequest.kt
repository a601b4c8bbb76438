/*
 * Carries one item to play: URL, title, live flag, start position in ms, and optional next-episode
 * URL, title and id.
 */
package com.zaldetra.iptv.windows.ui.main

data class PlayRequest(
    val url: String,
    val title: String,
    val isLive: Boolean,
    val streamId: String? = null,
    val mediaType: String = "movie",
    val startPositionMs: Long = 0,
    val isAdult: Boolean = false,
    val seriesId: String? = null,
    val nextEpisodeUrl: String? = null,
    val nextEpisodeTitle: String? = null,
    val nextEpisodeId: String? = null
)
