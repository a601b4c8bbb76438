/*
 * Supplies three composable lambdas that a hero carousel can call as extensions on
 * AnimatedContentScope: one draws a backdrop from an image URL, one draws a HomeHeroItem's stream
 * name as a single ellipsized line, and one draws its rating, release year and genre. The backdrop
 * stacks layers in one Box, in order: the pageBgEnd fill, the cropped image, a flat dark tint, a
 * left-to-right fade and a top-to-bottom fade. Each layer paints over the ones before it. All
 * three read only their argument and keep no state, so they can be called in any order and any
 * number of times.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * Composables for the HomeScreen to be passed to the hero carousel.
 */
object HomeScreenComposables {

    /**
     * Creates a background composable for the hero carousel using a raw Composable function.
     */
    val heroBackground: @Composable AnimatedContentScope.(imageUrl: String?) -> Unit =
        { imageUrl ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.pageBgEnd),
                contentAlignment = Alignment.TopStart
            ) {
                // A null or blank URL leaves only the solid pageBgEnd box. The tint and both
                // gradients sit inside this branch, so they are drawn only when there is an image.
                if (!imageUrl.isNullOrBlank()) {
                    // The image is drawn first in the branch so the tint and gradients that follow
                    // cover it. Crop fills the whole box and trims whatever edges don't fit its
                    // aspect ratio.
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        filterQuality = FilterQuality.High
                    )
                    
                    // Overlay - dark tint + multiple gradients
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0x55000000))
                    )
                    
                    // Horizontal gradient for left-to-right fade
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.horizontalGradient(
                                    0.0f to AppColors.bgBase,
                                    0.4f to AppColors.bgBase.copy(alpha = 0.80f),
                                    0.7f to AppColors.bgBase.copy(alpha = 0.40f),
                                    1.0f to Color.Transparent
                                )
                            )
                    )
                    
                    // Vertical gradient for bottom fade
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    0.0f to Color.Transparent,
                                    0.45f to AppColors.bgBase.copy(alpha = 0.20f),
                                    0.65f to AppColors.bgBase.copy(alpha = 0.73f),
                                    1.0f to AppColors.bgBase
                                )
                            )
                    )
                }
            }
        }

    /**
     * Creates a title composable for the hero carousel.
     */
    val heroTitle: @Composable AnimatedContentScope.(item: HomeHeroItem) -> Unit =
        { item ->
            Text(
                text = item.stream.name ?: "",
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = androidx.compose.ui.text.TextStyle(
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.8f),
                        offset = Offset(2f, 2f),
                        blurRadius = 8f
                    )
                )
            )
        }

    /**
     * Creates a details composable for the hero carousel.
     */
    val heroDetails: @Composable AnimatedContentScope.(item: HomeHeroItem) -> Unit =
        { item ->
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Assembles the meta line from whichever of rating and release year are present.
                // For example, rating "8.1" with year "2020" gives "★ 8.1 • 2020", rating alone
                // gives "★ 8.1", and year alone gives "2020".
                val sb = StringBuilder()
                // The star is added as a prefix only when a rating exists, so a missing rating
                // leaves no stray symbol.
                if (!item.rating.isNullOrBlank()) sb.append("\u2605 ${item.rating}")
                if (!item.releaseYear.isNullOrBlank()) {
                    // The bullet separator goes in only when rating text is already in the
                    // builder, so a year-only line never starts with a bullet.
                    if (sb.isNotEmpty()) sb.append(" \u2022 ")
                    sb.append(item.releaseYear)
                }
                // The text is read once here so the emptiness check and the Text below both use
                // the same string.
                val metaLine = sb.toString()
                // When both rating and year are null or blank the builder stays empty and this
                // Text is skipped, so no empty row takes a slot in the 6.dp-spaced column.
                if (metaLine.isNotBlank()) {
                    // The meta line is slightly brighter (0.9 alpha) and larger (14.sp) than the
                    // genre line below it. Its shadow keeps it readable over the image where the
                    // gradients are lighter.
                    Text(
                        text = metaLine,
                        color = Color.White.copy(alpha = 0.9f),
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 14.sp,
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.7f),
                                offset = Offset(1f, 1f),
                                blurRadius = 6f
                            )
                        )
                    )
                }
                
                // Genre
                if (!item.genre.isNullOrBlank()) {
                    // Genre gets its own line below the meta line, dimmer and smaller, and appears
                    // only when it is non-blank. This holds whether or not the meta line was
                    // shown.
                    Text(
                        text = item.genre,
                        color = Color.White.copy(alpha = 0.8f),
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 12.sp,
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.7f),
                                offset = Offset(1f, 1f),
                                blurRadius = 6f
                            )
                        )
                    )
                }
            }
        }



}
