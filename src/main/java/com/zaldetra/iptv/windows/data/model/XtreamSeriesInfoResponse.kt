/*
 * Holds a decoded series-info reply with seasons, optional details, and episode lists keyed by
 * string.
 */
package com.zaldetra.iptv.windows.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON fields decode as empty or null.
 */
@Serializable
data class XtreamSeriesInfoResponse(
    val seasons: List<XtreamSeriesSeason> = emptyList(),
    val info: XtreamSeriesInfoDetails? = null,
    val episodes: Map<String, List<XtreamSeriesEpisode>> = emptyMap()
)
