/*
 * The four screens that the window's screenState can hold.
 */
package com.zaldetra.iptv.windows

enum class AppScreen { LOGIN, REVEAL, PROFILE, MAIN }
