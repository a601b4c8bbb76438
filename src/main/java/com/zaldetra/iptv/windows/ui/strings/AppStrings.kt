/*
 * Defines the record of user-facing texts and the composition local that carries one such record
 * down the Compose tree. AppStrings holds one language's full set of texts, and StringsEn and
 * StringsRo each fill every field. Composables inside a matching provider read the set with
 * LocalStrings.current rather than holding literals. Most fields are fixed strings. Texts that
 * embed a count, minute, season, episode or cast list are functions that build the text from that
 * argument, so each language decides where the value goes and which word form to use. No field has
 * a default, so a new field must be given an entry in both language instances before the code
 * compiles.
 */
package com.zaldetra.iptv.windows.ui.strings

import androidx.compose.runtime.compositionLocalOf

/**
 * compositionLocalOf uses structural equality by default, so replacing the provided set, for
 * example StringsEn with StringsRo, counts as a change and recomposes only the composables that
 * read it. Data class equality also compares the lambda fields, and lambdas compare by identity.
 * Two AppStrings values are therefore equal only when they share the same function objects.
 */
val LocalStrings = compositionLocalOf<AppStrings> {
    // This default factory runs only when LocalStrings.current is read with no provider above it.
    // It then throws an IllegalStateException, so a missing provider fails at the first read
    // instead of silently showing blank text.
    error("LocalStrings not provided")
}

/**
 * Data class holding all localized strings for the app.
 */
data class AppStrings(
    // NavRail labels
    val navHome: String,
    val navLiveTV: String,
    val navMovies: String,
    val navSeries: String,
    val navRadio: String,
    val navTvArchive: String,
    val navSettings: String,
    
    // Common
    val loading: String,
    val loadingContent: String,
    val play: String,
    val continueWatching: String,
    val continueButton: String,
    val restartButton: String,
    val fromBeginning: String,
    val favorites: String,
    val saved: String,
    val markAsWatched: String,
    val markAsUnwatched: String,
    val back: String,
    val cancel: String,
    val ok: String,
    val delete: String,
    val retry: String,
    val noContent: String,
    val searchHint: String,
    
    // Resume dialog
    val resumeDialogTitle: String,
    val resumeDialogMessage: (Int) -> String,
    val continueFromMin: (Int) -> String,
    val playLabel: (Int) -> String,
    
    // Movie screen
    val similarMovies: String,
    val recentMovies: String,
    val searchMoviesHint: String,
    val castLabel: (String) -> String,
    
    // Series screen
    val similarSeries: String,
    val seasons: String,
    val seasonN: (Int) -> String,
    val continueEpisode: (Int) -> String,
    val searchSeriesHint: String,
    val episodeFallback: (Int) -> String,
    val episodeShortNum: (Int) -> String,
    
    // Home sections
    val recentMoviesSection: String,
    val recentSeriesSection: String,
    val continueWatchingMoviesSection: String,
    val continueWatchingSeriesSection: String,
    
    // Subscription
    val subscriptionVip: String,
    val subscriptionExpired: String,
    val subscriptionExpiresAt: String,
    val subscriptionDaysLeft: (Int) -> String,
    val subscription1DayLeft: String,
    val subscriptionExpiresToday: String,
    val subscriptionExpiring: String,
    val subscriptionExpiresTodayMessage: String,
    
    // Settings menu
    val settingsMenuAccount: String,
    val settingsMenuProfiles: String,
    val settingsMenuFavorites: String,
    val settingsMenuHistory: String,
    val settingsMenuLanguage: String,
    val settingsMenuCache: String,
    val settingsMenuParental: String,
    val settingsMenuLogout: String,
    
    // Settings panels
    val settingsAccountTitle: String,
    val settingsUsernameLabel: String,
    val settingsServerLabel: String,
    val settingsStatusLabel: String,
    val settingsExpiresLabel: String,
    val settingsSubscriptionLabel: String,
    val settingsMaxConnLabel: String,
    val settingsDeviceSection: String,
    val settingsDeviceCode: String,
    val settingsIpLabel: String,
    val settingsIpv6Label: String,
    val settingsPlatformLabel: String,
    
    val settingsProfilesTitle: String,
    val settingsActiveProfile: String,
    val settingsProfilesCount: (Int) -> String,
    val settingsProfilesDesc: String,
    val settingsManageProfiles: String,
    
    val settingsFavoritesTitle: String,
    val settingsFavoritesSubtitle: String,
    val settingsFavLiveTV: String,
    val settingsFavMovies: String,
    val settingsFavSeries: String,
    val settingsFavDeleteSelected: (Int) -> String,
    
    val settingsHistoryTitle: String,
    val settingsHistorySubtitle: String,
    val settingsHistMovies: String,
    val settingsHistSeries: String,
    val settingsHistDeleteSelected: (Int) -> String,
    
    val settingsLanguageTitle: String,
    val settingsLanguageSubtitle: String,
    val settingsLangRomanian: String,
    val settingsLangEnglish: String,
    
    val settingsCacheTitle: String,
    val settingsCacheSubtitle: String,
    val settingsCacheClearButton: String,
    val settingsCacheImagesData: String,
    
    val settingsParentalDesc: String,
    val settingsParentalCurrentPin: String,
    val settingsParentalNewPin: String,
    val settingsParentalConfirmPin: String,
    val settingsParentalSaveBtn: String,
    val settingsParentalErrCurrent: String,
    val settingsParentalErrLength: String,
    val settingsParentalErrMatch: String,
    val settingsParentalSuccess: String,
    
    // PIN Dialog
    val pinDialogSubtitle: String,
    val pinDialogError: String,
    val pinDialogCancel: String,
    
    // Confirmation dialogs
    val confirmDeleteFavTitle: String,
    val confirmDeleteFavMessage: (Int) -> String,
    val confirmDeleteHistTitle: String,
    val confirmDeleteHistMessage: (Int) -> String,
    val confirmClearCacheTitle: String,
    val confirmClearCacheMessage: String,
    val confirmDeleteButton: String,
    val confirmCancelButton: String,
    val confirmLogoutTitle: String,
    val confirmLogoutMessage: String,
    
    // Success messages
    val favDeletedSuccess: String,
    val histDeletedSuccess: String,
    val cacheDeletedSuccess: String,
    
    // TV Archive
    val tvArchiveEmpty: String,
    val tvArchiveNoPrograms: String,
    val tvArchiveSelectDate: String,
    val tvArchiveSearchChannel: String,
    val tvArchiveSelectProgram: String,
    
    // Radio
    val radioEmpty: String,
    
    // Type labels
    val typeLiveTV: String,
    val typeMovies: String,
    val typeSeries: String,
    val continueBadge: String,
    val badgeVip: String,
    val badgeExpired: String,
    val badgeExpiresToday: String,
    val badgeExpiresHour: String,
    val badgeExpiresHours: (Int) -> String,
    val badgeDayLeft: String,
    val badgeDaysLeft: (Int) -> String
)
