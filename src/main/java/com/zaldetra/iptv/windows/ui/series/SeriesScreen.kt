package com.zaldetra.iptv.windows.ui.series

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.data.model.XtreamSeriesEpisode
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream
import com.zaldetra.iptv.windows.ui.movies.ArrowRow
import com.zaldetra.iptv.windows.ui.movies.CategoryItem
import com.zaldetra.iptv.windows.ui.movies.PosterFrame
import com.zaldetra.iptv.windows.ui.movies.PosterTitle
import com.zaldetra.iptv.windows.ui.movies.ScreenFrame
import com.zaldetra.iptv.windows.ui.movies.SearchField
import com.zaldetra.iptv.windows.ui.movies.localizedMovieCategoryName
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

@Composable
fun SeriesScreen(viewModel: SeriesViewModel, onPlay: (url: String) -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val strings = LocalStrings.current
    ScreenFrame(uiState.isLoading, uiState.error, strings, onRetry = { viewModel.load(forceRefresh = true) }) {
        // Typing a search closes an open series, so the results show.
        SearchField(uiState.searchQuery, strings.searchSeriesHint) {
            if (uiState.selectedSeries != null) viewModel.closeDetail()
            viewModel.setSearchQuery(it)
        }
        val cats = uiState.categories
        ArrowRow(rememberLazyListState()) {
            items(cats.size, { cats[it].categoryId }) { index ->
                val cat = cats[index]
                // The same ids and names as the Movies pills, but "recent" names series.
                val name = if (cat.categoryId == SeriesViewModel.CAT_RECENTLY_ADDED) strings.recentSeriesSection
                    else localizedMovieCategoryName(cat.categoryId, cat.categoryName, strings)
                CategoryItem(name, cat.categoryId == uiState.selectedCategoryId) {
                    viewModel.selectCategory(cat.categoryId)
                }
            }
        }
        val series = uiState.selectedSeries
        if (series != null) {
            SeriesDetailPanel(viewModel, uiState, series, onPlay)
        } else {
            val items = viewModel.getFilteredSeries()
            val content = SeriesGridItemContent(items, 150.dp, 225.dp, viewModel, uiState)
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(
                    items.size,
                    SeriesGridKey({ it.seriesId ?: it.name ?: "" }, items),
                    SeriesGridSpan({ _, _ -> GridItemSpan(1) }, items),
                    SeriesGridContentType(SeriesGridNoContentType, items),
                ) { index -> with(content) { invoke(index) } }
            }
        }
    }
}

@Composable
private fun SeriesDetailPanel(
    viewModel: SeriesViewModel,
    uiState: SeriesUiState,
    series: XtreamSeriesStream,
    onPlay: (url: String) -> Unit,
) {
    val strings = LocalStrings.current
    val seriesId = series.seriesId ?: ""
    val episodeForResume = remember { mutableStateOf<XtreamSeriesEpisode?>(null) }
    val showResumeDialog = remember { mutableStateOf(false) }
    var favorite by remember(seriesId) { mutableStateOf(viewModel.isFavorite(seriesId)) }
    var watched by remember(seriesId, uiState.streamProgress) { mutableStateOf(viewModel.isWatched(seriesId)) }
    // MainScreen reads the selected episode and looks up its start position itself.
    val playEpisode: (XtreamSeriesEpisode) -> Unit = { episode ->
        viewModel.selectEpisode(episode)
        onPlay(viewModel.buildEpisodeUrl())
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(Modifier.width(200.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(viewModel::closeDetail) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.back, tint = Color.White)
                }
                IconButton({ favorite = viewModel.toggleFavorite(series) }) {
                    Icon(if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, strings.favorites,
                        tint = if (favorite) AppColors.accent else Color.White)
                }
                IconButton({
                    if (watched) viewModel.markAsUnwatched(seriesId) else viewModel.markAsWatched(seriesId)
                    watched = !watched
                }) {
                    Icon(if (watched) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle,
                        if (watched) strings.markAsUnwatched else strings.markAsWatched,
                        tint = if (watched) AppColors.success else Color.White)
                }
            }
            PosterFrame(series.cover, 200.dp, 300.dp, uiState.streamProgress[seriesId] ?: 0f)
            Text(series.name ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (uiState.loadingInfo) CircularProgressIndicator(color = AppColors.accent)
            val seasons = uiState.seriesInfo?.episodes?.keys?.mapNotNull { it.toIntOrNull() }?.sorted().orEmpty()
            if (seasons.isNotEmpty()) {
                Text(strings.seasons, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                ArrowRow(rememberLazyListState()) {
                    items(
                        seasons.size,
                        SeriesDetailSeasonKey({ it }, seasons),
                        SeriesDetailSeasonContentType({ null }, seasons),
                    ) { index -> SeriesDetailSeasonItem(seasons, uiState, viewModel::selectSeason)(this, index) }
                }
            }
            val episodes = viewModel.getEpisodesForSeason()
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    episodes.size,
                    SeriesDetailEpisodeKey({ it.id ?: it.title ?: "" }, episodes),
                    SeriesDetailEpisodeContentType(SeriesDetailEpisodeNoContentType, episodes),
                ) { index -> SeriesDetailEpisodeItem(episodes, uiState, viewModel, playEpisode, episodeForResume, showResumeDialog)(this, index) }
            }
        }
    }
    val resumeEpisode = episodeForResume.value
    if (showResumeDialog.value && resumeEpisode != null) {
        val minutes = (viewModel.getEpisodePositionMs(resumeEpisode.id ?: "") / 60_000).toInt()
        AlertDialog(
            onDismissRequest = { showResumeDialog.value = false },
            title = { Text(strings.resumeDialogTitle) },
            text = { Text(strings.resumeDialogMessage(minutes)) },
            confirmButton = {
                Button({ showResumeDialog.value = false; playEpisode(resumeEpisode) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)) { Text(strings.continueButton) }
            },
            dismissButton = {
                OutlinedButton({
                    showResumeDialog.value = false
                    viewModel.markEpisodeAsUnwatched(resumeEpisode.id ?: "")
                    playEpisode(resumeEpisode)
                }) { Text(strings.fromBeginning, color = Color.White) }
            },
            containerColor = AppColors.bgElevated,
            titleContentColor = Color.White,
            textContentColor = AppColors.textSecondary,
        )
    }
}

/** Back to the list: the current category again (it also clears the search). */
private fun SeriesViewModel.closeDetail() = selectCategory(uiState.value.selectedCategoryId ?: SeriesViewModel.CAT_RECENTLY_ADDED)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterCard(
    name: String,
    cover: String?,
    cardWidth: Dp,
    cardHeight: Dp,
    isFavorite: Boolean,
    resumeProgress: Float,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Local copy: the grid does not recompose when only the favourites table changes.
    var favorite by remember(isFavorite) { mutableStateOf(isFavorite) }
    Column(Modifier.width(cardWidth)) {
        PosterFrame(cover, cardWidth, cardHeight, resumeProgress,
            Modifier.combinedClickable(onClick = onClick, onLongClick = { favorite = !favorite; onLongClick() })) {
            if (favorite) {
                Icon(Icons.Filled.Favorite, null, Modifier.align(Alignment.TopEnd).padding(6.dp).size(20.dp), tint = AppColors.accent)
            }
        }
        PosterTitle(name)
    }
}

@Composable
fun EpisodeCard(
    episode: XtreamSeriesEpisode,
    selected: Boolean,
    progress: Float,
    isContinue: Boolean,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
) {
    val strings = LocalStrings.current
    val num = episode.episodeNum ?: 0
    val watched = progress >= 0.95f
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(AppColors.bgCard)
            .border(if (selected || isContinue) 2.dp else 0.dp, if (selected || isContinue) AppColors.accent else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(strings.episodeShortNum(num), color = AppColors.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(episode.title?.takeIf { it.isNotBlank() } ?: strings.episodeFallback(num), color = Color.White, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (isContinue) Text(strings.continueBadge, color = AppColors.accent, fontSize = 11.sp)
            if (progress > 0f) {
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = AppColors.accent, trackColor = Color.Black.copy(alpha = 0.5f))
            }
        }
        IconButton(onToggleWatched) {
            Icon(if (watched) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle,
                if (watched) strings.markAsUnwatched else strings.markAsWatched,
                tint = if (watched) AppColors.success else AppColors.textSecondary)
        }
    }
}
