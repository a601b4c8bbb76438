/*
 * Names seven settings sections, one per settingsMenu label except logout.
 */
package com.zaldetra.iptv.windows.ui.settings

enum class SettingsTab { ACCOUNT, PROFILES, FAVORITES, HISTORY, LANGUAGE, CACHE, PARENTAL }
