package com.zaldetra.iptv.windows.ui.series

/** What [SeriesViewModel.prepareEpisodePlayback] found for an episode. */
sealed interface SeriesEpisodePlayAvailability

/** No saved position: the episode plays from the start at once. */
data object ResumeUnavailable : SeriesEpisodePlayAvailability

/** A saved position: the resume dialog asks whether to continue from it. */
data class ResumeAvailable(val positionMs: Long) : SeriesEpisodePlayAvailability
