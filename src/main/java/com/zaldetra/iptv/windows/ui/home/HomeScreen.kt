/*
 * Builds the scrolling home page from one HomeViewModel state. The page has a hero carousel with
 * the account badge over it, optional continue-watching rows, a live row with category tabs, and
 * rows of recent movies and series. Each HomeRow owns its own scroll state. Clicks leave through
 * the callbacks given to HomeScreen; only a live tab selection goes back into the view model.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.zaldetra.iptv.windows.data.model.XtreamLiveStream
import com.zaldetra.iptv.windows.data.model.XtreamSeriesStream
import com.zaldetra.iptv.windows.data.model.XtreamVodStream
import com.zaldetra.iptv.windows.ui.components.AccountExpiryBadge
import com.zaldetra.iptv.windows.ui.main.SubscriptionState
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Posters are 140 × 210 dp, a 2:3 portrait ratio, and every poster row here uses this size.
 */
private val posterWidth = 140.dp
private val posterHeight = 210.dp

/** Home: the hero carousel, the continue-watching rows, the live tabs and the recent rows. */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    subscriptionState: SubscriptionState,
    onPlayMovie: (XtreamVodStream) -> Unit,
    onOpenMovie: (XtreamVodStream) -> Unit,
    onOpenSeries: (XtreamSeriesStream) -> Unit,
    onPlayLive: (XtreamLiveStream) -> Unit,
    onSeeAllLive: () -> Unit,
    onSeeAllMovies: () -> Unit,
    onSeeAllSeries: () -> Unit,
) {
    // Each new state emission recomposes the page, and each row rereads its list from it.
    val state by viewModel.state.collectAsState()
    val strings = LocalStrings.current
    Column(
        Modifier.fillMaxSize().background(AppColors.bgBase).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The badge is the later child of the Box, so it draws over the hero at its top-right
        // corner, inset by 20 dp.
        Box(Modifier.fillMaxWidth().height(440.dp)) {
            HomeHero(state.heroItems, state.isMoviesLoading, onPlayMovie, onOpenMovie)
            AccountExpiryBadge(subscriptionState, Modifier.align(Alignment.TopEnd).padding(20.dp))
        }
        // The continue-watching rows appear only when they have items. The live and recent rows
        // below are always composed, even when empty.
        if (state.resumeMovies.isNotEmpty()) {
            val items = state.resumeMovies
            HomeRow(strings.continueWatchingMoviesSection, onSeeAllMovies) {
                // items takes a count, a key function and a content-type function of the index.
                // MovieKeyLookup gets the list and a selector that maps a stream to its streamId,
                // or "" when it is null. The item body is built from the list and shared values,
                // then invoked with the LazyItemScope and the index.
                items(items.size, MovieKeyLookup({ it?.streamId ?: "" }, items), MovieContentTypeLookup(MovieNullContentType, items)) {
                    MovieItemWithProgress(items, posterWidth, posterHeight, state, onOpenMovie)(this, it)
                }
            }
        }
        if (state.resumeSeries.isNotEmpty()) {
            val items = state.resumeSeries
            HomeRow(strings.continueWatchingSeriesSection, onSeeAllSeries) {
                // Same pattern as the movie row, with seriesId as the selected key.
                items(items.size, SeriesKeyLookup({ it?.seriesId ?: "" }, items), SeriesContentTypeLookup(SeriesNullContentType, items)) {
                    SeriesItemWithProgress(items, posterWidth, posterHeight, state, onOpenSeries)(this, it)
                }
            }
        }
        // The category tabs are their own LazyRow in the tabs slot, and they are drawn even while
        // the channels are loading. Choosing a tab goes to viewModel.selectLiveTvCategory.
        HomeRow(strings.navLiveTV, onSeeAllLive, loading = state.isLiveLoading, tabs = {
            val tabs = state.liveCategories
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(horizontal = 32.dp)) {
                // Keys join the index and the category id, for example "0-7" or "3-null", so they
                // stay distinct even when ids repeat or are missing.
                items(tabs.size, IndexedItemKeyLookup({ i, t -> "$i-${t?.categoryId}" }, tabs), IndexedNoContentType(tabs)) {
                    LiveTvCategoryTabItem(tabs, state.selectedLiveCat, viewModel::selectLiveTvCategory)(this, it)
                }
            }
        }) {
            val channels = state.liveChannels
            // The selector yields the Int streamId when present, else the name, else "". Stream 42
            // keys as 42, and an id-less "News" keys as "News".
            items(channels.size, LiveTvChannelKey({ it.streamId ?: it.name ?: "" }, channels), LiveTvChannelContentType(LiveTvNoContentType, channels)) {
                LiveTvChannelItem(channels, onPlayLive)(this, it)
            }
        }
        HomeRow(strings.recentMoviesSection, onSeeAllMovies, loading = state.isMoviesLoading) {
            val items = state.recentMovies
            // The selector receives an untyped item and casts it to XtreamVodStream before reading
            // streamId.
            items(items.size, RecentMovieKey({ (it as XtreamVodStream).streamId ?: "" }, items), RecentMovieContentType(RecentMovieNullContentType, items)) {
                MovieItemNoProgress(items, posterWidth, posterHeight, onOpenMovie)(this, it)
            }
        }
        // No loading flag is passed, so this row never shows a spinner, and an empty list leaves
        // just the title bar.
        HomeRow(strings.recentSeriesSection, onSeeAllSeries) {
            val items = state.recentSeries
            items(items.size, RecentSeriesKey({ (it as XtreamSeriesStream).seriesId ?: "" }, items), RecentSeriesContentType(RecentSeriesNullContentType, items)) {
                // Width and height go in as Float dp numbers (140f and 210f) through .value, not
                // as Dp like the other rows.
                SeriesPosterItem(items, posterWidth.value, posterHeight.value, onOpenSeries)(this, it)
            }
        }
        // Together with the column's 24 dp spacing before it, this leaves 48 dp below the last
        // row.
        Spacer(Modifier.height(24.dp))
    }
}

/** The hero: the newest movies in turn, each for 8 s, with Play and details. */
@Composable
private fun HomeHero(
    heroItems: List<HomeHeroItem>,
    loading: Boolean,
    onPlayMovie: (XtreamVodStream) -> Unit,
    onOpenMovie: (XtreamVodStream) -> Unit,
) {
    // Remembered index of the shown item. It is not reset when the list changes; the modulo below
    // handles that.
    var index by remember { mutableIntStateOf(0) }
    // Keyed on the count only, so the loop restarts when the number of items changes and ends at
    // once with zero or one item. With three items, the index runs 0, 1, 2, 0, one step every 8 s.
    LaunchedEffect(heroItems.size) {
        while (heroItems.size > 1) {
            delay(8_000)
            index = (index + 1) % heroItems.size
        }
    }
    // Wraps a stale index after the list shrinks, and coerceAtLeast(1) avoids division by zero.
    // Index 4 with 3 items shows item 1; with no items, 4 % 1 is 0 and getOrNull gives null.
    val item = heroItems.getOrNull(index % heroItems.size.coerceAtLeast(1))
    Box(Modifier.fillMaxSize()) {
        // The background cross-fades only when the backdrop URL changes; a null URL is passed when
        // there is no item.
        AnimatedContent(item?.backdropUrl, transitionSpec = { fadeIn() togetherWith fadeOut() }, content = HomeScreenComposables.heroBackground)
        // With no item, the hero shows a spinner while loading and only the background otherwise;
        // return@Box skips the text and buttons.
        if (item == null) {
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.accent)
            return@Box
        }
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 32.dp, bottom = 24.dp).width(560.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AnimatedContent(item, transitionSpec = { fadeIn() togetherWith fadeOut() }, content = HomeScreenComposables.heroTitle)
            AnimatedContent(item, transitionSpec = { fadeIn() togetherWith fadeOut() }, content = HomeScreenComposables.heroDetails)
            // The plot is drawn only when it is not blank, cut to three lines with an ellipsis.
            item.plot?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { onPlayMovie(item.stream) }, colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)) {
                    Icon(Icons.Default.PlayArrow, null, tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text(LocalStrings.current.play, color = Color.White, fontWeight = FontWeight.Bold)
                }
                OutlinedButton(onClick = { onOpenMovie(item.stream) }) {
                    Icon(Icons.Default.Info, null, tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    // This label is a fixed literal, unlike the Play label, which comes from
                    // LocalStrings.
                    Text("Detalii", color = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                // One dot per item, with the current one larger and in the accent colour. A click
                // jumps to that item without restarting the timer, so the next tick may come
                // sooner than 8 s and moves on from the clicked dot.
                heroItems.indices.forEach { i ->
                    Box(
                        Modifier.size(if (i == index) 10.dp else 8.dp).clip(CircleShape)
                            .background(if (i == index) AppColors.accent else Color.White.copy(alpha = 0.4f))
                            .clickable { index = i }
                    )
                }
            }
        }
    }
}

/** A titled row with "see all" and ◀ ▶ arrows that move it 320 px; [tabs] go between title and row. */
@Composable
private fun HomeRow(
    title: String,
    onSeeAll: () -> Unit,
    loading: Boolean = false,
    tabs: @Composable () -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // Remembered per row and shared by the LazyRow and both arrow buttons, so the arrows scroll
    // that row only.
    val listState: LazyListState = rememberLazyListState()
    // The arrow scrolls suspend, so clicks launch them in this scope, which is bound to the
    // composition.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 32.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Clip comes before clickable so the pressed area is rounded. Padding comes after, so
            // the 8 dp margin is part of the click target.
            Text(
                "Vezi tot", color = AppColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onSeeAll).padding(8.dp),
            )
            IconButton(onClick = { scope.launch { listState.arrowScrollLeft() } }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = Color.White)
            }
            IconButton(onClick = { scope.launch { listState.arrowScrollRight() } }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color.White)
            }
        }
        // Tabs sit outside the loading branch, so they stay visible while the row is loading.
        tabs()
        // While loading, a 120 dp box with a spinner replaces the LazyRow, and the content lambda
        // is not used.
        if (loading) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppColors.accent)
            }
        } else {
            LazyRow(
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                contentPadding = PaddingValues(horizontal = 32.dp),
                content = content,
            )
        }
    }
}

/** A poster with its title under it and, when [progress] > 0, a progress bar along its foot. */
@Composable
fun PosterCard(title: String, imageUrl: String?, width: Dp, height: Dp, progress: Float = 0f, onClick: () -> Unit) {
    // The whole column, poster and title together, is one click target clipped to 10 dp corners.
    Column(Modifier.width(width).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        Box(Modifier.size(width, height).clip(RoundedCornerShape(10.dp)).background(AppColors.bgCard)) {
            // Crop fills the box and cuts off whatever overflows; the title doubles as the image
            // description.
            AsyncImage(imageUrl, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // A progress of zero or less hides the bar; otherwise it sits 4 dp tall at the
            // poster's foot.
            if (progress > 0f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp),
                    color = AppColors.accent,
                    trackColor = Color.Black.copy(alpha = 0.5f),
                )
            }
        }
        Text(
            title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        )
    }
}

/** A live channel: its logo on a card and its name under it. */
@Composable
fun ChannelCard(stream: XtreamLiveStream, onClick: () -> Unit) {
    Column(Modifier.width(150.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        // A fixed 150 × 90 dp tile. Fit with 14 dp padding keeps the whole logo visible inside it,
        // unlike the cropped posters.
        Box(Modifier.size(150.dp, 90.dp).clip(RoundedCornerShape(10.dp)).background(AppColors.bgCard), contentAlignment = Alignment.Center) {
            AsyncImage(stream.streamIcon, stream.name, Modifier.fillMaxSize().padding(14.dp), contentScale = ContentScale.Fit)
        }
        // A channel without a name shows empty text.
        Text(
            stream.name ?: "", color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        )
    }
}
