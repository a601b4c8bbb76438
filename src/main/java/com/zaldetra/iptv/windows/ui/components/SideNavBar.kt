/*
 * Draws a 180dp-wide vertical sidebar with a logo at the top, the main destinations centred in the
 * middle and Settings pinned at the bottom. SideNavBar walks the NavDestination entries and hands
 * each one to SideNavItem, marking it selected when it equals the destination passed in. Clicks
 * only call onSelect, so the highlight moves only when the caller recomposes with a new
 * destination. Item colours come from AppColors through small getter functions.
 */
package com.zaldetra.iptv.windows.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors

/**
 * 侧边导航栏
 * 选中项使用高亮背景、加粗文字并放大图标
 */
private val ContentSelected = Color.White
/**
 * The icon tint and the label text get different alphas when unselected (0.7 versus 0.6), so the
 * icon stays slightly brighter than its label.
 */
private val ContentNormal   = Color.White.copy(alpha = 0.7f)
private val TextNormal      = Color.White.copy(alpha = 0.6f)

/**
 * These are functions rather than vals, so AppColors is read on each call instead of once when the
 * file's top-level properties are initialized.
 */
private fun getSidebarBg() = AppColors.bgBase.copy(alpha = 0.85f)
private fun getSelectedBg() = AppColors.accentMid
private fun getUnselectedBg() = AppColors.bgElevated

@Composable
fun SideNavBar(
    destination: NavDestination,
    onSelect: (NavDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = LocalStrings.current
    Column(
        modifier = modifier
            .width(180.dp)
            .fillMaxHeight()
            .background(getSidebarBg())
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo region
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                // remember decodes the bitmap once and keeps it while this Box stays in
                // composition, so recompositions do not reread the resource. Either !! throws
                // NullPointerException if there is no context class loader or logo.png is not on
                // the classpath. use closes the stream after decoding.
                val loadedImage = remember {
                    @Suppress("DEPRECATION")
                    Thread.currentThread().contextClassLoader!!
                        .getResourceAsStream("logo.png")!!.use { loadImageBitmap(it) }
                }
                // sizeIn only caps the size, and ContentScale.Fit keeps the aspect ratio, so a
                // large logo shrinks to fit within 148 by 132dp.
                Image(
                    bitmap = loadedImage,
                    contentDescription = "BMC",
                    modifier = Modifier.sizeIn(maxWidth = 148.dp, maxHeight = 132.dp),
                    contentScale = ContentScale.Fit,
                    filterQuality = FilterQuality.High,
                )
            }
        }

        // Main nav items (excluding Settings)
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Entries appear in declaration order. SETTINGS is filtered out here because it is
            // drawn on its own below. The weight(1f) column takes the height left between logo and
            // Settings, and centres the items within it.
            NavDestination.entries
                .filter { it != NavDestination.SETTINGS }
                .forEach { dest ->
                    SideNavItem(
                        icon = dest.icon,
                        label = dest.label(strings),
                        selected = dest == destination,
                        onClick = { onSelect(dest) },
                    )
                    // Every item, including the last, is followed by this 4dp gap.
                    Spacer(Modifier.height(4.dp))
                }
        }

        // Settings at the bottom
        Box(
            modifier = Modifier.padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Settings uses the same equality rule, so at most one item in the bar is highlighted
            // for any destination.
            SideNavItem(
                icon = NavDestination.SETTINGS.icon,
                label = NavDestination.SETTINGS.label(strings),
                selected = NavDestination.SETTINGS == destination,
                onClick = { onSelect(NavDestination.SETTINGS) },
            )
        }
    }
}

@Composable
private fun SideNavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val bgColor = if (selected) getSelectedBg() else getUnselectedBg()
    val contentColor    = if (selected) ContentSelected else ContentNormal
    val textColor       = if (selected) ContentSelected else TextNormal
    val fontWeight      = if (selected) FontWeight.SemiBold else FontWeight.Normal
    // The size change and the scale stack up. A selected icon takes 22dp in layout but draws at
    // about 24.2dp (22 × 1.1), against 20dp when unselected. Scale does not change layout, so the
    // row height only grows by the 2dp size step.
    val iconSize        = if (selected) 22.dp else 20.dp
    val iconScale       = if (selected) 1.1f else 1f

    // Modifier order matters here. The outer padding sits outside the clip, leaving an 8dp margin
    // around the rounded tile, which is 164dp wide in the 180dp bar. Clip comes before background
    // and clickable, so both the fill and the click ripple are rounded. The inner padding follows
    // clickable, so the whole padded tile responds to clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier.scale(iconScale),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(iconSize),
                tint = contentColor,
            )
        }
        Spacer(Modifier.width(10.dp))
        // maxLines = 1 keeps each tile one line tall however long the translated label is.
        Text(
            text = label,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = fontWeight,
            maxLines = 1,
        )
    }
}
