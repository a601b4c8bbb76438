package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

/** Ana sayfadaki hero öğesi. */
data class HomeHeroItem(
    val stream: XtreamVodStream,
    val backdropUrl: String?,
    /** Tür metni. */
    val genre: String?,
    /** Yıl. */
    val releaseYear: String?,
    /** Özet metni. */
    val plot: String?,
    /** Puan metni. */
    val rating: String?,
    /** Süre metni. */
    val duration: String?,
)
