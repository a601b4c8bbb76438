package com.zaldetra.iptv.windows.ui.strings

/**
 * English table for AppStrings. Every entry is passed by name, so the order here need not match
 * the constructor or StringsRo.
 */
val StringsEn = AppStrings(
    home             = "Home",
    liveTV           = "Live TV",
    movies           = "Movies",
    series           = "Series",
    radio            = "Radio",
    archive          = "TV Archive",
    settings         = "Settings",
    loading          = "Loading…",
    loadingContent   = "Loading content…",
    play             = "Play",
    continueWatching = "Continue Watching",
    resume           = "Continue",
    restart          = "Restart",
    fromBeginning    = "From beginning",
    favorites        = "Favorites",
    saved            = "Saved",
    watchedQuestion  = "Watched?",
    watched          = "Watched",
    back             = "Back",
    cancel           = "Cancel",
    ok               = "OK",
    delete           = "Delete",
    retry            = "Retry",
    noContent        = "No content available",
    searchPlaceholder = "Search…",
    row_continueWatching = "Continue Watching",
    dialog_continueTitle = { min -> "Continue from minute $min or restart from the beginning?" },
    dialog_continueMsg   = { min -> "Continue" },
    vodState_resume      = { min -> if (min > 0) "Continue" else "Play" },

    // Detail Screen
    detail_similarMovies = "Similar Movies",
    detail_latestMovies = "Latest Movies",
    detail_searchMovies = "Search…",
    detail_castLabel = { cast -> "Cast: $cast" },
    detail_similarSeries = "Similar Series",
    detail_seasons = "Seasons",
    detail_seasonLabel = { season -> "Season $season" },
    detail_continueWatching = { ep -> "Continue E$ep" },
    detail_searchSeries = "Search series",
    detail_episodeLabel = { ep -> "Episode ${ep ?: "?"}" },
    detail_episodeShort = { ep -> "E${ep ?: "?"}" },

    // Row Titles
    row_latestMovies = "Latest Movies",
    row_latestSeries = "Latest Series",
    row_continueWatchingMovies = "Continue Watching — Movies",
    row_continueWatchingSeries = "Continue Watching — Series",

    // Sidebar
    userBadge_vip = "⭐ VIP",
    userBadge_expired = "❌ EXPIRED",
    expiryLabel = "Exp:",
    expiryDaysLeft = { days -> "$days days left" },
    expiryOneDay = "⚠️ 1 day left",
    expiryToday = "⚠️ Expires TODAY",
    dialog_subscriptionExpiring = "Subscription Expiring",
    dialog_subscriptionExpiringMessage = "Your subscription expires today.\nPlease renew soon to continue.\nContact your provider to renew your subscription.",

    // Settings Sidebar
    settings_account        = "Account",
    settings_profiles       = "Profiles",
    settings_favorites      = "Favorites",
    settings_watchHistory   = "Watch History",
    settings_language       = "Language",
    settings_cache          = "Cache",
    settings_parentalControls = "Parental Controls",
    settings_logout         = "Logout",

    // Account
    settings_accountInfo      = "Account Information",
    settings_username         = "Username",
    settings_server           = "Server",
    settings_status           = "Status",
    settings_expiresAt        = "Expires at",
    settings_subscription     = "Subscription",
    settings_maxConnections   = "Max connections",
    settings_device           = "Device",
    settings_deviceCode       = "Device Code",
    settings_wanIp            = "IP (WAN)",
    settings_ipV6             = "IPv6",
    settings_platform         = "Platform",

    // Profiles
    settings_profileManagement  = "Profile Management",
    settings_activeProfile      = "Active profile",
    settings_profilesOnAccount  = { n -> "$n profile${if (n != 1) "s" else ""} on this account" },
    settings_profilesDesc = "Netflix-style profiles let you have separate watch history and favorites for each person. You can create up to 5 profiles per account.",
    settings_switchProfile      = "Switch / Manage Profiles",

    // Favorites
    settings_manageFavorites        = "Manage Favorites",
    settings_selectToDelete     = "Select categories to delete:",
    settings_liveTV             = "Live TV",
    settings_movies             = "Movies",
    settings_series             = "Series",
    settings_deleteFavorites    = { n -> "Delete Selected Favorites ($n)" },

    // Watch History
    settings_manageWatchHistory   = "Manage Watch History",
    settings_selectToDeleteHistory   = "Select categories to delete:",
    settings_historyMovies          = "Movies",
    settings_historySeries          = "Series",
    settings_deleteHistory          = { n -> "Delete Selected History ($n)" },

    // Language
    settings_appLanguage        = "Application Language",
    settings_languageDesc       = "Language change is applied instantly.",
    settings_langRomanian       = "Română",
    settings_langEnglish        = "English",

    // Cache
    settings_localCache             = "Local Cache",
    settings_cacheDesc              = "Clear locally stored images and data.",
    settings_clearCache             = "Clear Local Cache",
    settings_clearCacheImagesData       = "Images and data",

    // Parental
    settings_parentalDesc       = "Default PIN is 0000. Adult content will require PIN before playback.",
    settings_currentPin         = "Current PIN",
    settings_newPin             = "New PIN (4 digits)",
    settings_confirmPin         = "Confirm PIN",
    settings_savePin            = "Save PIN",
    settings_wrongCurrentPin    = "❌ Incorrect current PIN",
    settings_pinMustBe4         = "❌ New PIN must be 4 digits",
    settings_pinsDoNotMatch     = "❌ PINs do not match",
    settings_pinUpdated         = "✅ PIN updated!",

    // Dialogs
    dialog_enterPin                 = "Enter PIN to unlock for 5 minutes",
    dialog_wrongPin                 = "Wrong PIN. Try again.",
    dialog_cancel                   = "Cancel",
    dialog_deleteFavorites          = "Delete favorites?",
    dialog_deleteFavoritesMessage   = { n -> "This will delete $n favorite categories. This action cannot be undone." },
    dialog_deleteHistory            = "Delete watch history?",
    dialog_deleteHistoryMessage     = { n -> "This will delete $n history categories. This action cannot be undone." },
    dialog_clearCache               = "Clear cache?",
    dialog_clearCacheMessage        = "This will delete all locally cached data (movies, series, channels). Data will be reloaded when you navigate to those sections.",
    dialog_delete                   = "Delete",
    dialog_cancelButton             = "Cancel",
    dialog_logout                   = "Logout",
    dialog_logoutMessage            = "Are you sure you want to logout?",
    dialog_favoritesDeleted         = "Favorites deleted successfully!",
    dialog_historyDeleted           = "Watch history deleted successfully!",
    dialog_cacheCleared             = "Cache cleared!",

    // Archive / Radio Screens
    archive_noArchiveChannels = "No channels with archive available.",
    archive_noPrograms = "No programs available for this day",
    archive_selectDate = "Select a date",
    archive_selectChannel = "Search channel",
    archive_selectProgram = "Select a program from the list",
    radio_noStations = "No radio stations available.\nCheck if the server has radio categories.",

    // Short labels
    tab_liveTV = "Live TV",
    tab_movies = "Movies",
    tab_series = "Series",
    tab_continue = "Continue",

    // Badges
    userBadge_dayOneVip = "⭐ VIP",
    userBadge_dayOneExpired = "❌ EXPIRED",
    userBadge_dayOneToday = "⚠️ Expires TODAY",
    userBadge_oneHourLeft = "⚠️ 1 HOUR LEFT",
    userBadge_hoursLeft = { hours: Int -> "⚠️ $hours HOURS LEFT" },
    userBadge_dayOne = "⚠️ 1 day left",
    userBadge_daysLeft = { days: Int -> "$days days left" }
)
