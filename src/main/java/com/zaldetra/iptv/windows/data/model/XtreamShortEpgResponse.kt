/*
 * Decodes a JSON object's epg_listings array into a list of XtreamEpgEntry.
 */
package com.zaldetra.iptv.windows.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing epg_listings key decodes to an empty list.
 */
@Serializable
data class XtreamShortEpgResponse(
    @SerialName("epg_listings") val epgListings: List<XtreamEpgEntry> = emptyList()
)
