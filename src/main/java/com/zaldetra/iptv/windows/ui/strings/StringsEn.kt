/*
 * Supplies the English text for every AppStrings field as one top-level instance that can be
 * provided through LocalStrings.
 */
package com.zaldetra.iptv.windows.ui.strings

/**
 * Every parameter is passed by name, so the order here need not follow the class declaration, but
 * each one must be present. Function-valued entries build their text from the argument.
 * playLabel(12) gives "Continue" and playLabel(0) gives "Play", because only a value above zero
 * selects the resume wording. settingsProfilesCount(1) gives "1 profile on this account", while 0
 * or 3 add the plural "s". Limits quoted inside texts, such as the 4-digit PIN, the 5-minute
 * unlock or the 5-profile cap, are plain literals here and are not read from any setting. Changing
 * one of those limits needs a matching edit in both language files. Some texts carry \n to split
 * the message over several lines.
 */
val StringsEn = AppStrings(
    navHome             = "Home",
    navLiveTV           = "Live TV",
    navMovies           = "Movies",
    navSeries           = "Series",
    navRadio            = "Radio",
    navTvArchive          = "TV Archive",
    navSettings         = "Settings",
    loading          = "Loading…",
    loadingContent   = "Loading content…",
    play             = "Play",
    continueWatching = "Continue Watching",
    continueButton           = "Continue",
    restartButton          = "Restart",
    fromBeginning    = "From beginning",
    favorites        = "Favorites",
    saved            = "Saved",
    markAsWatched  = "Watched?",
    markAsUnwatched          = "Watched",
    back             = "Back",
    cancel           = "Cancel",
    ok               = "OK",
    delete           = "Delete",
    retry            = "Retry",
    noContent        = "No content available",
    searchHint = "Search…",
    resumeDialogTitle = "Continue Watching",
    resumeDialogMessage = { min -> "Continue from minute $min or restart from the beginning?" },
    continueFromMin   = { min -> "Continue" },
    playLabel      = { min -> if (min > 0) "Continue" else "Play" },

    // Detail Screen
    similarMovies = "Similar Movies",
    recentMovies = "Latest Movies",
    searchMoviesHint = "Search…",
    castLabel = { cast -> "Cast: $cast" },
    similarSeries = "Similar Series",
    seasons = "Seasons",
    seasonN = { season -> "Season $season" },
    continueEpisode = { ep -> "Continue E$ep" },
    searchSeriesHint = "Search series",
    episodeFallback = { ep -> "Episode ${ep ?: "?"}" },
    episodeShortNum = { ep -> "E${ep ?: "?"}" },

    // Row Titles
    recentMoviesSection = "Latest Movies",
    recentSeriesSection = "Latest Series",
    continueWatchingMoviesSection = "Continue Watching — Movies",
    continueWatchingSeriesSection = "Continue Watching — Series",

    // Sidebar
    subscriptionVip = "⭐ VIP",
    subscriptionExpired = "❌ EXPIRED",
    subscriptionExpiresAt = "Exp:",
    subscriptionDaysLeft = { days -> "$days days left" },
    subscription1DayLeft = "⚠️ 1 day left",
    subscriptionExpiresToday = "⚠️ Expires TODAY",
    subscriptionExpiring = "Subscription Expiring",
    subscriptionExpiresTodayMessage = "Your subscription expires today.\nPlease renew soon to continue.\nContact your provider to renew your subscription.",

    // Settings Sidebar
    settingsMenuAccount        = "Account",
    settingsMenuProfiles       = "Profiles",
    settingsMenuFavorites      = "Favorites",
    settingsMenuHistory   = "Watch History",
    settingsMenuLanguage       = "Language",
    settingsMenuCache          = "Cache",
    settingsMenuParental = "Parental Controls",
    settingsMenuLogout         = "Logout",

    // Account
    settingsAccountTitle      = "Account Information",
    settingsUsernameLabel         = "Username",
    settingsServerLabel           = "Server",
    settingsStatusLabel           = "Status",
    settingsExpiresLabel        = "Expires at",
    settingsSubscriptionLabel     = "Subscription",
    settingsMaxConnLabel   = "Max connections",
    settingsDeviceSection           = "Device",
    settingsDeviceCode       = "Device Code",
    settingsIpLabel            = "IP (WAN)",
    settingsIpv6Label             = "IPv6",
    settingsPlatformLabel         = "Platform",

    // Profiles
    settingsProfilesTitle  = "Profile Management",
    settingsActiveProfile      = "Active profile",
    settingsProfilesCount  = { n -> "$n profile${if (n != 1) "s" else ""} on this account" },
    settingsProfilesDesc = "Netflix-style profiles let you have separate watch history and favorites for each person. You can create up to 5 profiles per account.",
    settingsManageProfiles      = "Switch / Manage Profiles",

    // Favorites
    settingsFavoritesTitle        = "Manage Favorites",
    settingsFavoritesSubtitle     = "Select categories to delete:",
    settingsFavLiveTV             = "Live TV",
    settingsFavMovies             = "Movies",
    settingsFavSeries             = "Series",
    settingsFavDeleteSelected    = { n -> "Delete Selected Favorites ($n)" },

    // Watch History
    settingsHistoryTitle   = "Manage Watch History",
    settingsHistorySubtitle   = "Select categories to delete:",
    settingsHistMovies          = "Movies",
    settingsHistSeries          = "Series",
    settingsHistDeleteSelected          = { n -> "Delete Selected History ($n)" },

    // Language
    settingsLanguageTitle        = "Application Language",
    settingsLanguageSubtitle       = "Language change is applied instantly.",
    settingsLangRomanian       = "Română",
    settingsLangEnglish        = "English",

    // Cache
    settingsCacheTitle             = "Local Cache",
    settingsCacheSubtitle              = "Clear locally stored images and data.",
    settingsCacheClearButton             = "Clear Local Cache",
    settingsCacheImagesData       = "Images and data",

    // Parental
    settingsParentalDesc       = "Default PIN is 0000. Adult content will require PIN before playback.",
    settingsParentalCurrentPin         = "Current PIN",
    settingsParentalNewPin             = "New PIN (4 digits)",
    settingsParentalConfirmPin         = "Confirm PIN",
    settingsParentalSaveBtn            = "Save PIN",
    settingsParentalErrCurrent    = "❌ Incorrect current PIN",
    settingsParentalErrLength         = "❌ New PIN must be 4 digits",
    settingsParentalErrMatch     = "❌ PINs do not match",
    settingsParentalSuccess         = "✅ PIN updated!",

    // Dialogs
    pinDialogSubtitle                 = "Enter PIN to unlock for 5 minutes",
    pinDialogError                 = "Wrong PIN. Try again.",
    pinDialogCancel                   = "Cancel",
    confirmDeleteFavTitle          = "Delete favorites?",
    confirmDeleteFavMessage   = { n -> "This will delete $n favorite categories. This action cannot be undone." },
    confirmDeleteHistTitle            = "Delete watch history?",
    confirmDeleteHistMessage     = { n -> "This will delete $n history categories. This action cannot be undone." },
    confirmClearCacheTitle               = "Clear cache?",
    confirmClearCacheMessage        = "This will delete all locally cached data (movies, series, channels). Data will be reloaded when you navigate to those sections.",
    confirmDeleteButton                   = "Delete",
    confirmCancelButton             = "Cancel",
    confirmLogoutTitle                   = "Logout",
    confirmLogoutMessage            = "Are you sure you want to logout?",
    favDeletedSuccess         = "Favorites deleted successfully!",
    histDeletedSuccess           = "Watch history deleted successfully!",
    cacheDeletedSuccess             = "Cache cleared!",

    // Archive / Radio Screens
    tvArchiveEmpty = "No channels with archive available.",
    tvArchiveNoPrograms = "No programs available for this day",
    tvArchiveSelectDate = "Select a date",
    tvArchiveSearchChannel = "Search channel",
    tvArchiveSelectProgram = "Select a program from the list",
    radioEmpty = "No radio stations available.\nCheck if the server has radio categories.",

    // Short labels
    typeLiveTV = "Live TV",
    typeMovies = "Movies",
    typeSeries = "Series",
    continueBadge = "Continue",

    // Badges
    badgeVip = "⭐ VIP",
    badgeExpired = "❌ EXPIRED",
    badgeExpiresToday = "⚠️ Expires TODAY",
    badgeExpiresHour = "⚠️ 1 HOUR LEFT",
    badgeExpiresHours = { hours: Int -> "⚠️ $hours HOURS LEFT" },
    badgeDayLeft = "⚠️ 1 day left",
    badgeDaysLeft = { days: Int -> "$days days left" }
)
