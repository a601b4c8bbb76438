/*
 * Decodes one movie entry from JSON, mapping snake_case keys onto camelCase properties.
 */
package com.zaldetra.iptv.windows.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only directSource may be absent from the JSON, becoming null; every other key must be present.
 */
@Serializable
data class VodMovieData(
    @SerialName("stream_id")
    val streamId: Int,
    val name: String,
    @SerialName("category_id")
    val categoryId: String,
    @SerialName("container_extension")
    val containerExtension: String,
    @SerialName("direct_source")
    val directSource: String? = null
)
