/*
 * Renders the episode card at one list index, taking its progress, selection and continue-watching
 * flags from the UI state and passing two remembered callbacks to EpisodeCard. A click asks the
 * view model to prepare playback. The result then either selects the episode or writes it into the
 * resume holder and raises the dialog flag.
 */
package com.zaldetra.iptv.windows.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode

internal class SeriesDetailEpisodeItem(
    private val items: List<XtreamSeriesEpisode>,
    private val uiState: SeriesUiState,
    private val viewModel: SeriesViewModel,
    private val onSelectEpisode: (XtreamSeriesEpisode) -> Unit,
    private val episodeForResume: MutableState<XtreamSeriesEpisode?>,
    private val showResumeDialog: MutableState<Boolean>,
) {
    /**
     * @param index the index of the item for which to provide content
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val episode = items[index]
        val episodeId = episode.id ?: ""
        // An episode with no entry in episodeProgress shows a progress of 0f.
        val progress = uiState.episodeProgress[episodeId] ?: 0f
        val selected = episode.id == uiState.selectedEpisode?.id
        val isContinue = episode.id == uiState.continueWatchingEpisode?.id
        val onClick: () -> Unit = remember(viewModel, onSelectEpisode, episode) {
            {
                // A ResumeUnavailable result selects the episode directly; any other result opens the
                // resume dialog for it instead.
                viewModel.prepareEpisodePlayback(episode) { availability: SeriesEpisodePlayAvailability ->
                    if (availability is ResumeUnavailable) {
                        onSelectEpisode(episode)
                        return@prepareEpisodePlayback
                    }
                    // The episode is stored before the dialog flag is raised, so one click sets
                    // both values together.
                    episodeForResume.value = episode
                    showResumeDialog.value = true
                }
            }
        }
        // progress is a remember key, so the toggle always passes the current value; without it
        // the lambda would keep the value from its first composition.
        val onToggleWatched: () -> Unit = remember(progress, viewModel, episodeId) {
            {
                viewModel.toggleEpisodeWatched(episodeId, progress)
            }
        }
        EpisodeCard(
            episode,
            selected,
            progress,
            isContinue,
            onClick,
            onToggleWatched,
        )
    }
}
