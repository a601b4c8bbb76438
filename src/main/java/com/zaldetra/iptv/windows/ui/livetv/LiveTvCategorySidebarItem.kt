/*
 * Draws one sidebar category by index, highlights the one whose id equals selectedCategoryId, and
 * reports clicks through onSelect.
 */
package com.zaldetra.iptv.windows.ui.livetv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zaldetra.iptv.windows.data.model.XtreamLiveCategory

internal class LiveTvCategorySidebarItem(
    private val items: List<XtreamLiveCategory>,
    private val selectedCategoryId: String?,
    private val onSelect: (String) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // The click passes the category id, not the index, and a null selectedCategoryId leaves
        // every category unhighlighted.
        LiveTvCategoryItem(
            label = category.categoryName,
            isSelected = category.categoryId == selectedCategoryId,
            onClick = { onSelect(category.categoryId) },
        )
    }
}
