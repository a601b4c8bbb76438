package com.zaldetra.iptv.windows.ui.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zaldetra.iptv.windows.data.model.XtreamVodCategory
import com.zaldetra.iptv.windows.ui.strings.AppStrings

// Row content for the category sidebar; highlights the currently selected category.
fun categoryItemContent(
    items: List<XtreamVodCategory>,
    strings: AppStrings,
    selectedCategoryId: String?,
    onSelect: Function1<String, Unit>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val cat = items[index]
    val localizedName = localizedMovieCategoryName(cat.categoryId, cat.categoryName, strings)
    val selected = cat.categoryId == selectedCategoryId
    CategoryItem(
        localizedName,
        selected,
        { onSelect(cat.categoryId) },
    )
}
