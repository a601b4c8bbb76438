/*
 * Models update progress as one of five states: every state but Idle carries the
 * DesktopUpdateInfo, Downloading adds a progress number, ReadyToInstall a file and Error a
 * message.
 */
package com.zaldetra.iptv.windows.update

import java.io.File

sealed class UpdateState {
    object Idle : UpdateState()
    data class Available(val info: DesktopUpdateInfo) : UpdateState()
    data class Downloading(val info: DesktopUpdateInfo, val progress: Int) : UpdateState()
    data class ReadyToInstall(val file: File, val info: DesktopUpdateInfo) : UpdateState()
    data class Error(val info: DesktopUpdateInfo, val message: String) : UpdateState()
}
