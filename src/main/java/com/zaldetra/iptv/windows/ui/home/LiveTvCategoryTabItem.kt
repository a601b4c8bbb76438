/*
 * Draws one live-TV category tab in a lazy list, and Compose calls it once per index. The index
 * picks the tab from the list, and matching it against selectedIndex switches the fill and border
 * to the accent colour. A remembered click action is attached to the rounded box.
 */
package com.zaldetra.iptv.windows.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.ui.theme.AppColors

class LiveTvCategoryTabItem(
    private val tabs: List<HomeLiveCatTab>,
    private val selectedIndex: Int,
    private val onCatSelected: (Int, String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val tab = tabs[index]
            val selected = index == selectedIndex
            // Keyed on the callback, index and tab, so recompositions reuse the same action object
            // and it is rebuilt only when one of these changes.
            val onClick = remember(onCatSelected, index, tab) { LiveCatSelectAction(onCatSelected, index, tab) }
            // Clip comes before background so the fill follows the rounded corners, and clickable
            // comes before padding so the padded area also takes clicks.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) AppColors.accent else Color(0xFF252535))
                    .border(1.dp, if (selected) AppColors.accent else Color.White.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(tab.displayName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
}
