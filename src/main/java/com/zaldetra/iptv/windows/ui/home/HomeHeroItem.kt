package com.zaldetra.iptv.windows.ui.home

import com.zaldetra.iptv.windows.data.model.XtreamVodStream

/** Ana sayfadaki hero öğesi. */
data class HomeHeroItem(
    val stream: XtreamVodStream,
    val backdropUrl: String?,
    /** Tür metni. */
    val genre: String? = null,
    /** Yıl. */
    val releaseYear: String? = null,
    /** Özet metni. */
    val plot: String? = null,
    /** Puan metni. */
    val rating: String? = null,
    /** Süre metni. */
    val duration: String? = null,
)
