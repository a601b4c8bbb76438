/*
 * Supplies the Romanian text for every AppStrings field as a second top-level instance,
 * interchangeable with StringsEn through LocalStrings.
 */
package com.zaldetra.iptv.windows.ui.strings

/**
 * This list must stay field-for-field in step with StringsEn, because AppStrings has no defaults
 * and a field missing here stops compilation. The lambdas keep the same conditions as the English
 * ones but use Romanian word forms. settingsProfilesCount appends "uri" whenever n is not 1, so 1
 * gives "1 profil pe acest cont" and 2 gives "2 profiluri pe acest cont". playLabel(5) gives
 * "Continuă", while playLabel(0) or any negative value gives "Redare". Fixed labels can differ
 * between the two languages even when their names look alike: confirmCancelButton here reads
 * "Anulare" but cancel and pinDialogCancel read "Anulează". An edit to one of these labels
 * therefore does not carry over to the others.
 */
val StringsRo = AppStrings(
    navHome             = "Acasă",
    navLiveTV           = "TV Live",
    navMovies           = "Filme",
    navSeries           = "Seriale",
    navRadio            = "Radio",
    navTvArchive          = "Arhivă TV",
    navSettings         = "Setări",
    loading          = "Se încarcă…",
    loadingContent   = "Se încarcă conținutul…",
    play             = "Redare",
    continueWatching = "Continuă vizionarea",
    continueButton           = "Continuă",
    restartButton          = "Reîncepe",
    fromBeginning    = "De la început",
    favorites        = "Favorite",
    saved            = "Salvat",
    markAsWatched  = "Vizionat?",
    markAsUnwatched          = "Vizionat",
    back             = "Înapoi",
    cancel           = "Anulează",
    ok               = "OK",
    delete           = "Șterge",
    retry            = "Reîncearcă",
    noContent        = "Nu există conținut disponibil",
    searchHint = "Căutare…",
    resumeDialogTitle = "Continuă vizionarea",
    resumeDialogMessage = { min -> "Continui de la minutul $min sau pornești de la început?" },
    continueFromMin   = { min -> "Continuă" },
    playLabel      = { min -> if (min > 0) "Continuă" else "Redare" },

    // Detail Screen
    similarMovies = "Filme similare",
    recentMovies = "Filme noi",
    searchMoviesHint = "Căutare…",
    castLabel = { cast -> "Actori: $cast" },
    similarSeries = "Seriale similare",
    seasons = "Sezoane",
    seasonN = { season -> "Sezonul $season" },
    continueEpisode = { ep -> "Continuă E$ep" },
    searchSeriesHint = "Caută seriale",
    episodeFallback = { ep -> "Episodul ${ep ?: "?"}" },
    episodeShortNum = { ep -> "E${ep ?: "?"}" },

    // Row Titles
    recentMoviesSection = "Filme noi",
    recentSeriesSection = "Seriale noi",
    continueWatchingMoviesSection = "Continuă vizionarea — Filme",
    continueWatchingSeriesSection = "Continuă vizionarea — Seriale",

    // Sidebar
    subscriptionVip = "⭐ VIP",
    subscriptionExpired = "❌ EXPIRAT",
    subscriptionExpiresAt = "Exp:",
    subscriptionDaysLeft = { days: Int -> "$days zile rămase" },
    subscription1DayLeft = "⚠️ 1 zi rămasă",
    subscriptionExpiresToday = "⚠️ Expiră ASTĂZI",
    subscriptionExpiring = "Abonament expiră",
    subscriptionExpiresTodayMessage = "Abonamentul tău expiră astăzi.\nTe rugăm să îl reînnoireşti pentru a continua.\nContactă-ţi providerul pentru a reînnoi abonamentul.",

    // Settings Sidebar
    settingsMenuAccount        = "Cont",
    settingsMenuProfiles       = "Profil",
    settingsMenuFavorites      = "Favorite",
    settingsMenuHistory   = "Istoric",
    settingsMenuLanguage       = "Limbă",
    settingsMenuCache          = "Cache",
    settingsMenuParental = "Control Parental",
    settingsMenuLogout         = "Deconectare",

    // Account
    settingsAccountTitle      = "Informații cont",
    settingsUsernameLabel         = "Utilizator",
    settingsServerLabel           = "Server",
    settingsStatusLabel           = "Status",
    settingsExpiresLabel        = "Expiră la",
    settingsSubscriptionLabel     = "Abonament",
    settingsMaxConnLabel   = "Conexiuni max.",
    settingsDeviceSection           = "Dispozitiv",
    settingsDeviceCode       = "Cod Dispozitiv",
    settingsIpLabel            = "IP (WAN)",
    settingsIpv6Label             = "IPv6",
    settingsPlatformLabel         = "Platformă",

    // Profiles
    settingsProfilesTitle  = "Gestionare Profil",
    settingsActiveProfile      = "Profil activ",
    settingsProfilesCount  = { n -> "$n profil${if (n != 1) "uri" else ""} pe acest cont" },
    settingsProfilesDesc       = "Profilurile Netflix-style îți permit să ai istorice și favorite separate pentru fiecare persoană. Poți crea până la 5 profile pe cont.",
    settingsManageProfiles      = "Schimbă / Gestionează Profiluri",

    // Favorites
    settingsFavoritesTitle        = "Gestionare Favorite",
    settingsFavoritesSubtitle     = "Selectează categoriile de șters:",
    settingsFavLiveTV             = "TV Live",
    settingsFavMovies             = "Filme",
    settingsFavSeries             = "Seriale",
    settingsFavDeleteSelected    = { n -> "Șterge Favorite Selectate ($n)" },

    // Watch History
    settingsHistoryTitle   = "Gestionare Istoric Vizionare",
    settingsHistorySubtitle   = "Selectează categoriile de șters:",
    settingsHistMovies          = "Filme",
    settingsHistSeries          = "Seriale",
    settingsHistDeleteSelected          = { n -> "Șterge Istoricul Selectat ($n)" },

    // Language
    settingsLanguageTitle        = "Limba aplicației",
    settingsLanguageSubtitle       = "Schimbarea limbii se aplică imediat.",
    settingsLangRomanian       = "Română",
    settingsLangEnglish        = "Engleză",

    // Cache
    settingsCacheTitle             = "Cache Local",
    settingsCacheSubtitle              = "Șterge imaginile și datele stocate local.",
    settingsCacheClearButton             = "Șterge Cache Local",
    settingsCacheImagesData       = "Imagini și date",

    // Parental
    settingsParentalDesc       = "PIN-ul implicit este 0000. Conținutul adult va solicita PIN înainte de redare.",
    settingsParentalCurrentPin         = "PIN curent",
    settingsParentalNewPin             = "PIN nou (4 cifre)",
    settingsParentalConfirmPin         = "Confirmă PIN",
    settingsParentalSaveBtn            = "Salvează PIN",
    settingsParentalErrCurrent    = "❌ PIN curent incorect",
    settingsParentalErrLength         = "❌ PIN nou trebuie să aibă 4 cifre",
    settingsParentalErrMatch     = "❌ PIN-urile nu coincid",
    settingsParentalSuccess         = "✅ PIN actualizat!",

    // Dialogs
    pinDialogSubtitle                 = "Introdu PIN-ul pentru a debloca 5 minute",
    pinDialogError                 = "PIN greșit. Încearcă din nou.",
    pinDialogCancel                   = "Anulează",
    confirmDeleteFavTitle          = "Șterge favoritele?",
    confirmDeleteFavMessage   = { n -> "Aceasta va șterge $n categorii de favorite. Această acțiune nu poate fi anulată." },
    confirmDeleteHistTitle            = "Șterge istoricul?",
    confirmDeleteHistMessage     = { n -> "Aceasta va șterge $n categorii de istoric. Această acțiune nu poate fi anulată." },
    confirmClearCacheTitle               = "Șterge cache-ul?",
    confirmClearCacheMessage        = "Aceasta va șterge toate datele cache locale (filme, seriale, canale). Datele vor fi re-descărcate la navigarea spre acele secțiuni.",
    confirmDeleteButton                   = "Șterge",
    confirmCancelButton             = "Anulare",
    confirmLogoutTitle                   = "Deconectare",
    confirmLogoutMessage            = "Ești sigur că vrei să te deconectezi?",
    favDeletedSuccess         = "Favorite șterse cu succes!",
    histDeletedSuccess           = "Istoric șters cu succes!",
    cacheDeletedSuccess             = "Cache șters!",

    // Archive / Radio Screens
    tvArchiveEmpty = "Nu există canale cu arhivă activată.",
    tvArchiveNoPrograms = "Nu există programe pentru această zi",
    tvArchiveSelectDate = "Selectează o dată",
    tvArchiveSearchChannel = "Caută canal",
    tvArchiveSelectProgram = "Selectează un program din lista alăturată",
    radioEmpty = "Nu există stații radio disponibile.\nVerifică dacă serverul are categorii de radio.",

    // Short labels
    typeLiveTV = "TV Live",
    typeMovies = "Filme",
    typeSeries = "Seriale",
    continueBadge = "Continuă",

    // Badges
    badgeVip = "⭐ VIP",
    badgeExpired = "❌ EXPIRAT",
    badgeExpiresToday = "⚠️ Expiră ASTĂZI",
    badgeExpiresHour = "⚠️ 1 ORĂ RĂMASĂ",
    badgeExpiresHours = { hours: Int -> "⚠️ $hours ORE RĂMASE" },
    badgeDayLeft = "⚠️ 1 zi rămasă",
    badgeDaysLeft = { days: Int -> "$days zile rămase" }
)
