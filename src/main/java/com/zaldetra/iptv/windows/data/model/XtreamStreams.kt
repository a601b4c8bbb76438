/*
 * Serializable shapes for the Xtream stream lists and the VOD and series detail answers. Every
 * field is nullable with a null default, so an absent key decodes to null instead of failing, and
 * callers must handle null for ids and names alike.
 */
package com.zaldetra.iptv.windows.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * streamId is an Int here, while the VOD model keeps it as a String, so live and VOD ids cannot be
 * compared or used as keys interchangeably without conversion.
 */
@Serializable
data class XtreamLiveStream(
    @SerialName("stream_id") val streamId: Int? = null,
    val name: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
    @SerialName("tv_archive") val tvArchive: Int? = null,
    @SerialName("tv_archive_duration") val tvArchiveDuration: String? = null,
)

/**
 * rating, added and isAdult are kept as raw strings; any numeric or boolean reading of them is
 * left to the caller.
 */
@Serializable
data class XtreamVodStream(
    @SerialName("stream_id") val streamId: String? = null,
    val name: String? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    val rating: String? = null,
    val added: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("is_adult") val isAdult: String? = null,
)

@Serializable
data class XtreamVodInfo(
    val info: XtreamVodInfoDetails? = null,
    @SerialName("movie_data") val movieData: VodMovieData? = null,
)

/**
 * backdropPath decodes as a JSON array of strings, unlike the single-string image fields beside
 * it.
 */
@Serializable
data class XtreamVodInfoDetails(
    val plot: String? = null,
    val description: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    @SerialName("releasedate") val releaseDate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    @SerialName("backdrop_path") val backdropPath: List<String>? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("cover_big") val coverBig: String? = null,
)

@Serializable
data class XtreamSeriesStream(
    @SerialName("series_id") val seriesId: String? = null,
    val name: String? = null,
    val cover: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("last_modified") val lastModified: String? = null,
)

/**
 * episodeNum is an Int while id stays a String.
 */
@Serializable
data class XtreamSeriesEpisode(
    val id: String? = null,
    val title: String? = null,
    @SerialName("episode_num") val episodeNum: Int? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
)

/** A season entry of get_series_info; none of its fields is read. */
@Serializable
class XtreamSeriesSeason

/** The series details of get_series_info; none of its fields is read. */
@Serializable
class XtreamSeriesInfoDetails
