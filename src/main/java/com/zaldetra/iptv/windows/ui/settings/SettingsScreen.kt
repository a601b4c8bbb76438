package com.zaldetra.iptv.windows.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LanguagePreference
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.device.DeviceFingerprint
import com.zaldetra.iptv.windows.ui.profiles.ProfileSelectScreen
import com.zaldetra.iptv.windows.ui.strings.AppStrings
import com.zaldetra.iptv.windows.ui.strings.LocalStrings
import com.zaldetra.iptv.windows.ui.theme.AppColors
import com.zaldetra.iptv.windows.update.UpdateManager
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val SUCCESS = Color(0xFF4CAF50)
private val MUTED = Color.White.copy(alpha = 0.6f)

/** A pending confirmation: the one dialog of the screen shows it and runs [action] on confirm. */
private class PendingConfirm(val title: String, val message: String, val label: String, val action: () -> Unit)

@Composable
fun SettingsScreen(
    credentialsManager: CredentialsManager,
    profileManager: ProfileManager,
    favoritesRepository: FavoritesRepository,
    watchProgressRepository: WatchProgressRepository,
    moviesRepository: MoviesRepository,
    seriesRepository: SeriesRepository,
    liveRepository: LiveRepository,
    updateManager: UpdateManager,
    onLogout: () -> Unit
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(SettingsTab.ACCOUNT) }
    var showProfiles by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<PendingConfirm?>(null) }
    val actionMessage = remember { mutableStateOf("") }
    val favCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val histCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    LaunchedEffect(Unit) {
        reloadFavCounts(scope, favoritesRepository, favCounts)
        reloadHistCounts(scope, watchProgressRepository, histCounts)
    }

    if (showProfiles) {
        // Choosing a profile makes it the active one; the window rebuilds MAIN for a new one.
        ProfileSelectScreen(profileManager) { showProfiles = false }
        return
    }

    Row(Modifier.fillMaxSize().background(AppColors.bgBase)) {
        Column(
            Modifier.width(240.dp).fillMaxHeight().background(AppColors.bgElevated.copy(alpha = 0.6f)).padding(vertical = 20.dp)
        ) {
            SettingsTab.entries.forEach { t ->
                SettingsMenuItem(t.label(s), t == tab, Color.White) { tab = t; actionMessage.value = "" }
            }
            Spacer(Modifier.weight(1f))
            SettingsMenuItem(s.settingsMenuLogout, false, AppColors.error) {
                confirm = PendingConfirm(s.confirmLogoutTitle, s.confirmLogoutMessage, s.settingsMenuLogout, onLogout)
            }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            when (tab) {
                SettingsTab.ACCOUNT -> AccountPanel(s, credentialsManager)
                SettingsTab.PROFILES -> {
                    val (name, count) = remember { activeProfileSummary(profileManager) }
                    PanelTitle(s.settingsProfilesTitle)
                    InfoRow(s.settingsActiveProfile, name)
                    Text(s.settingsProfilesCount(count), color = MUTED, fontSize = 14.sp)
                    Text(s.settingsProfilesDesc, color = MUTED, fontSize = 13.sp)
                    AccentButton(s.settingsManageProfiles) { showProfiles = true }
                }
                SettingsTab.FAVORITES -> TypeClearPanel(
                    s.settingsFavoritesTitle, s.settingsFavoritesSubtitle,
                    listOf("live" to s.settingsFavLiveTV, "movie" to s.settingsFavMovies, "series" to s.settingsFavSeries),
                    favCounts.value, s.settingsFavDeleteSelected
                ) { types ->
                    confirm = PendingConfirm(s.confirmDeleteFavTitle, s.confirmDeleteFavMessage(types.size), s.confirmDeleteButton) {
                        scope.launch { clearFavoriteTypes(s, types, favoritesRepository, scope, favCounts, actionMessage) }
                    }
                }
                SettingsTab.HISTORY -> TypeClearPanel(
                    s.settingsHistoryTitle, s.settingsHistorySubtitle,
                    listOf("movie" to s.settingsHistMovies, "series" to s.settingsHistSeries),
                    histCounts.value, s.settingsHistDeleteSelected
                ) { types ->
                    confirm = PendingConfirm(s.confirmDeleteHistTitle, s.confirmDeleteHistMessage(types.size), s.confirmDeleteButton) {
                        scope.launch { clearWatchProgressTypes(s, types, watchProgressRepository, scope, histCounts, actionMessage) }
                    }
                }
                SettingsTab.LANGUAGE -> {
                    PanelTitle(s.settingsLanguageTitle)
                    Text(s.settingsLanguageSubtitle, color = MUTED, fontSize = 14.sp)
                    listOf("ro" to s.settingsLangRomanian, "en" to s.settingsLangEnglish).forEach { (code, label) ->
                        Row(
                            Modifier.clip(RoundedCornerShape(6.dp)).clickable { LanguagePreference.set(code) }.padding(end = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                LanguagePreference.language.value == code, { LanguagePreference.set(code) },
                                colors = RadioButtonDefaults.colors(selectedColor = AppColors.accentLight)
                            )
                            Text(label, color = Color.White, fontSize = 15.sp)
                        }
                    }
                }
                SettingsTab.CACHE -> {
                    PanelTitle(s.settingsCacheTitle)
                    Text(s.settingsCacheSubtitle, color = MUTED, fontSize = 14.sp)
                    InfoRow(s.settingsCacheImagesData, "")
                    AccentButton(s.settingsCacheClearButton) {
                        confirm = PendingConfirm(s.confirmClearCacheTitle, s.confirmClearCacheMessage, s.confirmDeleteButton) {
                            scope.launch {
                                withContext(Dispatchers.IO) { clearRepositoryCaches(moviesRepository, seriesRepository, liveRepository) }
                                actionMessage.value = s.cacheDeletedSuccess
                            }
                        }
                    }
                }
                SettingsTab.PARENTAL -> ParentalPanel(s, credentialsManager)
            }
            if (actionMessage.value.isNotEmpty()) Text(actionMessage.value, color = SUCCESS, fontSize = 14.sp)
        }
    }

    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(c.title) },
            text = { Text(c.message) },
            confirmButton = { TextButton(onClick = { confirm = null; c.action() }) { ConfirmDialogLabel(c.label) } },
            dismissButton = { TextButton(onClick = { confirm = null }, content = confirmCancelButtonContent) },
            containerColor = AppColors.bgCard,
            titleContentColor = Color.White,
            textContentColor = Color.White.copy(alpha = 0.8f)
        )
    }
}

private fun SettingsTab.label(s: AppStrings): String = when (this) {
    SettingsTab.ACCOUNT -> s.settingsMenuAccount
    SettingsTab.PROFILES -> s.settingsMenuProfiles
    SettingsTab.FAVORITES -> s.settingsMenuFavorites
    SettingsTab.HISTORY -> s.settingsMenuHistory
    SettingsTab.LANGUAGE -> s.settingsMenuLanguage
    SettingsTab.CACHE -> s.settingsMenuCache
    SettingsTab.PARENTAL -> s.settingsMenuParental
}

@Composable
private fun SettingsMenuItem(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color.White else color.copy(alpha = 0.75f),
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp).clip(RoundedCornerShape(6.dp))
            .background(if (selected) AppColors.accentMid else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 11.dp)
    )
}

@Composable
private fun PanelTitle(text: String) = Text(text, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)

@Composable
private fun InfoRow(label: String, value: String, valueColor: Color = Color.White) {
    Row {
        Text(label, color = MUTED, fontSize = 14.sp, modifier = Modifier.width(200.dp))
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun AccentButton(text: String, enabled: Boolean = true, color: Color = AppColors.accentMid, onClick: () -> Unit) {
    Button(onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = color), shape = RoundedCornerShape(8.dp)) {
        Text(text, color = Color.White)
    }
}

@Composable
private fun AccountPanel(s: AppStrings, credentialsManager: CredentialsManager) {
    val session = remember { credentialsManager.getSession() }
    val expiry = expiryInfo(s, session?.expDate)
    var publicIp by remember { mutableStateOf(s.loading) }
    LaunchedEffect(Unit) { publicIp = withContext(Dispatchers.IO) { fetchPublicIp() } }
    PanelTitle(s.settingsAccountTitle)
    InfoRow(s.settingsUsernameLabel, session?.username ?: "—")
    InfoRow(s.settingsServerLabel, session?.serverUrl ?: "—")
    InfoRow(s.settingsStatusLabel, session?.status ?: "—")
    InfoRow(s.settingsExpiresLabel, session?.expDate?.toLongOrNull()?.let { SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(it * 1000)) } ?: "—")
    InfoRow(s.settingsSubscriptionLabel, expiry.text, expiry.color)
    InfoRow(s.settingsMaxConnLabel, session?.maxConnections ?: "—")
    Spacer(Modifier.height(8.dp))
    Text(s.settingsDeviceSection, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    InfoRow(s.settingsDeviceCode, DeviceFingerprint.deviceCode, AppColors.accentLight)
    InfoRow(s.settingsIpLabel, publicIp)
    InfoRow(s.settingsPlatformLabel, DeviceFingerprint.platform)
}

/** Text and colour of the subscription from the session's exp_date (Unix seconds); none is VIP. */
internal fun expiryInfo(s: AppStrings, expDate: String?): ExpiryInfo {
    val exp = expDate?.toLongOrNull() ?: return ExpiryInfo(s.subscriptionVip, null, AppColors.accentLight)
    val secondsLeft = exp - System.currentTimeMillis() / 1000
    if (secondsLeft < 0) return ExpiryInfo(s.subscriptionExpired, -1, AppColors.error)
    val days = (secondsLeft / 86400).toInt()
    val text = when (days) {
        0 -> s.subscriptionExpiresToday
        1 -> s.subscription1DayLeft
        else -> s.subscriptionDaysLeft(days)
    }
    val color = when {
        days > 7 -> SUCCESS
        days > 1 -> Color(0xFFFF9800)
        else -> AppColors.error
    }
    return ExpiryInfo(text, days, color)
}

@Composable
private fun TypeClearPanel(
    title: String,
    subtitle: String,
    types: List<Pair<String, String>>,
    counts: Map<String, Int>,
    deleteLabel: (Int) -> String,
    onDelete: (Set<String>) -> Unit
) {
    var selected by remember { mutableStateOf(emptySet<String>()) }
    PanelTitle(title)
    Text(subtitle, color = MUTED, fontSize = 14.sp)
    types.forEach { (type, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                type in selected, { on -> selected = if (on) selected + type else selected - type },
                colors = CheckboxDefaults.colors(checkedColor = AppColors.accentMid)
            )
            Text("$label (${counts[type] ?: 0})", color = Color.White, fontSize = 15.sp)
        }
    }
    AccentButton(deleteLabel(selected.size), enabled = selected.isNotEmpty(), color = AppColors.error) {
        onDelete(selected)
        selected = emptySet()
    }
}

@Composable
private fun ParentalPanel(s: AppStrings, credentialsManager: CredentialsManager) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    PanelTitle(s.settingsMenuParental)
    Text(s.settingsParentalDesc, color = MUTED, fontSize = 14.sp)
    listOf(
        Triple(s.settingsParentalCurrentPin, current) { v: String -> current = v },
        Triple(s.settingsParentalNewPin, new) { v: String -> new = v },
        Triple(s.settingsParentalConfirmPin, confirmPin) { v: String -> confirmPin = v }
    ).forEach { (label, value, set) ->
        OutlinedTextField(
            value, { v -> set(v.filter { it.isDigit() }.take(4)) },
            label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(260.dp)
        )
    }
    AccentButton(s.settingsParentalSaveBtn) {
        message = changePin(s, credentialsManager, current, new, confirmPin)
        if (message == s.settingsParentalSuccess) { current = ""; new = ""; confirmPin = "" }
    }
    if (message.isNotEmpty())
        Text(message, color = if (message == s.settingsParentalSuccess) SUCCESS else AppColors.error, fontSize = 14.sp)
}

/** Checks the PIN change rules and saves the new PIN when they pass; returns the message to show. */
internal fun changePin(s: AppStrings, credentialsManager: CredentialsManager, current: String, new: String, confirm: String): String =
    when {
        current != credentialsManager.getPin() -> s.settingsParentalErrCurrent
        new.length != 4 || !new.all { it.isDigit() } -> s.settingsParentalErrLength
        new != confirm -> s.settingsParentalErrMatch
        else -> { credentialsManager.savePin(new); s.settingsParentalSuccess }
    }

internal fun reloadFavCounts(scope: CoroutineScope, repository: FavoritesRepository, favCounts: MutableState<Map<String, Int>>) {
    scope.launch { favCounts.value = withContext(Dispatchers.IO) { loadFavoriteCounts(repository) } }
}

internal fun reloadHistCounts(scope: CoroutineScope, repository: WatchProgressRepository, histCounts: MutableState<Map<String, Int>>) {
    scope.launch { histCounts.value = withContext(Dispatchers.IO) { loadWatchProgressCounts(repository) } }
}
