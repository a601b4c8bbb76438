package com.zaldetra.iptv.windows.ui.strings

/**
 * Romanian table for AppStrings, built from the same named entries as StringsEn. Each lambda must
 * keep the argument type the constructor expects.
 */
val StringsRo = AppStrings(
    home             = "Acasă",
    liveTV           = "TV Live",
    movies           = "Filme",
    series           = "Seriale",
    radio            = "Radio",
    archive          = "Arhivă TV",
    settings         = "Setări",
    loading          = "Se încarcă…",
    loadingContent   = "Se încarcă conținutul…",
    play             = "Redare",
    continueWatching = "Continuă vizionarea",
    resume           = "Continuă",
    restart          = "Reîncepe",
    fromBeginning    = "De la început",
    favorites        = "Favorite",
    saved            = "Salvat",
    watchedQuestion  = "Vizionat?",
    watched          = "Vizionat",
    back             = "Înapoi",
    cancel           = "Anulează",
    ok               = "OK",
    delete           = "Șterge",
    retry            = "Reîncearcă",
    noContent        = "Nu există conținut disponibil",
    searchPlaceholder = "Căutare…",
    row_continueWatching = "Continuă vizionarea",
    dialog_continueTitle = { min -> "Continui de la minutul $min sau pornești de la început?" },
    dialog_continueMsg   = { min -> "Continuă" },
    vodState_resume      = { min -> if (min > 0) "Continuă" else "Redare" },

    // Detail Screen
    detail_similarMovies = "Filme similare",
    detail_latestMovies = "Filme noi",
    detail_searchMovies = "Căutare…",
    detail_castLabel = { cast -> "Actori: $cast" },
    detail_similarSeries = "Seriale similare",
    detail_seasons = "Sezoane",
    detail_seasonLabel = { season -> "Sezonul $season" },
    detail_continueWatching = { ep -> "Continuă E$ep" },
    detail_searchSeries = "Caută seriale",
    detail_episodeLabel = { ep -> "Episodul ${ep ?: "?"}" },
    detail_episodeShort = { ep -> "E${ep ?: "?"}" },

    // Row Titles
    row_latestMovies = "Filme noi",
    row_latestSeries = "Seriale noi",
    row_continueWatchingMovies = "Continuă vizionarea — Filme",
    row_continueWatchingSeries = "Continuă vizionarea — Seriale",

    // Sidebar
    userBadge_vip = "⭐ VIP",
    userBadge_expired = "❌ EXPIRAT",
    expiryLabel = "Exp:",
    expiryDaysLeft = { days: Int -> "$days zile rămase" },
    expiryOneDay = "⚠️ 1 zi rămasă",
    expiryToday = "⚠️ Expiră ASTĂZI",
    dialog_subscriptionExpiring = "Abonament expiră",
    dialog_subscriptionExpiringMessage = "Abonamentul tău expiră astăzi.\nTe rugăm să îl reînnoireşti pentru a continua.\nContactă-ţi providerul pentru a reînnoi abonamentul.",

    // Settings Sidebar
    settings_account        = "Cont",
    settings_profiles       = "Profil",
    settings_favorites      = "Favorite",
    settings_watchHistory   = "Istoric",
    settings_language       = "Limbă",
    settings_cache          = "Cache",
    settings_parentalControls = "Control Parental",
    settings_logout         = "Deconectare",

    // Account
    settings_accountInfo      = "Informații cont",
    settings_username         = "Utilizator",
    settings_server           = "Server",
    settings_status           = "Status",
    settings_expiresAt        = "Expiră la",
    settings_subscription     = "Abonament",
    settings_maxConnections   = "Conexiuni max.",
    settings_device           = "Dispozitiv",
    settings_deviceCode       = "Cod Dispozitiv",
    settings_wanIp            = "IP (WAN)",
    settings_ipV6             = "IPv6",
    settings_platform         = "Platformă",

    // Profiles
    settings_profileManagement  = "Gestionare Profil",
    settings_activeProfile      = "Profil activ",
    settings_profilesOnAccount  = { n -> "$n profil${if (n != 1) "uri" else ""} pe acest cont" },
    settings_profilesDesc       = "Profilurile Netflix-style îți permit să ai istorice și favorite separate pentru fiecare persoană. Poți crea până la 5 profile pe cont.",
    settings_switchProfile      = "Schimbă / Gestionează Profiluri",

    // Favorites
    settings_manageFavorites        = "Gestionare Favorite",
    settings_selectToDelete     = "Selectează categoriile de șters:",
    settings_liveTV             = "TV Live",
    settings_movies             = "Filme",
    settings_series             = "Seriale",
    settings_deleteFavorites    = { n -> "Șterge Favorite Selectate ($n)" },

    // Watch History
    settings_manageWatchHistory   = "Gestionare Istoric Vizionare",
    settings_selectToDeleteHistory   = "Selectează categoriile de șters:",
    settings_historyMovies          = "Filme",
    settings_historySeries          = "Seriale",
    settings_deleteHistory          = { n -> "Șterge Istoricul Selectat ($n)" },

    // Language
    settings_appLanguage        = "Limba aplicației",
    settings_languageDesc       = "Schimbarea limbii se aplică imediat.",
    settings_langRomanian       = "Română",
    settings_langEnglish        = "Engleză",

    // Cache
    settings_localCache             = "Cache Local",
    settings_cacheDesc              = "Șterge imaginile și datele stocate local.",
    settings_clearCache             = "Șterge Cache Local",
    settings_clearCacheImagesData       = "Imagini și date",

    // Parental
    settings_parentalDesc       = "PIN-ul implicit este 0000. Conținutul adult va solicita PIN înainte de redare.",
    settings_currentPin         = "PIN curent",
    settings_newPin             = "PIN nou (4 cifre)",
    settings_confirmPin         = "Confirmă PIN",
    settings_savePin            = "Salvează PIN",
    settings_wrongCurrentPin    = "❌ PIN curent incorect",
    settings_pinMustBe4         = "❌ PIN nou trebuie să aibă 4 cifre",
    settings_pinsDoNotMatch     = "❌ PIN-urile nu coincid",
    settings_pinUpdated         = "✅ PIN actualizat!",

    // Dialogs
    dialog_enterPin                 = "Introdu PIN-ul pentru a debloca 5 minute",
    dialog_wrongPin                 = "PIN greșit. Încearcă din nou.",
    dialog_cancel                   = "Anulează",
    dialog_deleteFavorites          = "Șterge favoritele?",
    dialog_deleteFavoritesMessage   = { n -> "Aceasta va șterge $n categorii de favorite. Această acțiune nu poate fi anulată." },
    dialog_deleteHistory            = "Șterge istoricul?",
    dialog_deleteHistoryMessage     = { n -> "Aceasta va șterge $n categorii de istoric. Această acțiune nu poate fi anulată." },
    dialog_clearCache               = "Șterge cache-ul?",
    dialog_clearCacheMessage        = "Aceasta va șterge toate datele cache locale (filme, seriale, canale). Datele vor fi re-descărcate la navigarea spre acele secțiuni.",
    dialog_delete                   = "Șterge",
    dialog_cancelButton             = "Anulare",
    dialog_logout                   = "Deconectare",
    dialog_logoutMessage            = "Ești sigur că vrei să te deconectezi?",
    dialog_favoritesDeleted         = "Favorite șterse cu succes!",
    dialog_historyDeleted           = "Istoric șters cu succes!",
    dialog_cacheCleared             = "Cache șters!",

    // Archive / Radio Screens
    archive_noArchiveChannels = "Nu există canale cu arhivă activată.",
    archive_noPrograms = "Nu există programe pentru această zi",
    archive_selectDate = "Selectează o dată",
    archive_selectChannel = "Caută canal",
    archive_selectProgram = "Selectează un program din lista alăturată",
    radio_noStations = "Nu există stații radio disponibile.\nVerifică dacă serverul are categorii de radio.",

    // Short labels
    tab_liveTV = "TV Live",
    tab_movies = "Filme",
    tab_series = "Seriale",
    tab_continue = "Continuă",

    // Badges
    userBadge_dayOneVip = "⭐ VIP",
    userBadge_dayOneExpired = "❌ EXPIRAT",
    userBadge_dayOneToday = "⚠️ Expiră ASTĂZI",
    userBadge_oneHourLeft = "⚠️ 1 ORĂ RĂMASĂ",
    userBadge_hoursLeft = { hours: Int -> "⚠️ $hours ORE RĂMASE" },
    userBadge_dayOne = "⚠️ 1 zi rămasă",
    userBadge_daysLeft = { days: Int -> "$days zile rămase" }
)
