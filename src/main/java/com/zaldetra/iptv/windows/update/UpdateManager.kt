/*
 * Checks a backend endpoint for a newer desktop build, downloads the installer into the temp
 * directory while hashing it, and hands the file to a platform script that replaces the running
 * app. All progress goes through one MutableStateFlow that moves from Idle to Available, then to
 * Downloading, and ends in ReadyToInstall or Error. Work runs on a private IO scope, so every
 * public method returns at once. The expected call order is checkForUpdate, then startUpdate with
 * the Available info, then installAndRelaunch with the ReadyToInstall file. The class itself does
 * not enforce that order, and installAndRelaunch always ends the JVM.
 */
package com.zaldetra.iptv.windows.update

import com.zaldetra.iptv.windows.config.ActiveFlavor
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Desktop update manager.
 *
 * Checks for updates via app-update.php and downloads the installer file.
 */
class UpdateManager(
    private val http:  OkHttpClient
) {
    /**
     * This scope runs all network, file and process work off the caller's thread. With
     * SupervisorJob, a failing launch does not cancel the scope, so a later check or download can
     * still start. This class never cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This is the single source of state, written from IO threads. Because StateFlow keeps only
     * the latest value, a collector that falls behind may skip some Downloading percentages and
     * see only the newest one.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)

    /** Collect in your Compose composable to react to state changes. */
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** The same state, writable: the window resets it to [UpdateState.Idle] when the overlay is dismissed. */
    internal val stateFlow: MutableStateFlow<UpdateState> get() = _state

    // ── Check ─────────────────────────────────────────────────────────────────

    /**
     * GET app-update.php → publishes [UpdateState.Available] when the reply offers a version code above 1.
     * Silently no-ops on error.
     */
    fun checkForUpdate() {
        // The caller returns at once. A reply only becomes visible if it ends in an Available
        // state.
        scope.launch {
            // Every failure below, including network errors, timeouts and bad JSON, is swallowed.
            // The state is left as it was.
            try {
                val request = Request.Builder()
                    .url(buildCheckUrl())
                    .get()
                    .build()

                // execute() blocks, which is acceptable on the IO dispatcher. A network failure
                // throws here and ends in the silent catch.
                val response = http.newCall(request).execute()

                // HTTP 204 = no content, nothing to do; the response is closed on both early returns
                if (response.code == 204) { response.close(); return@launch }
                // Any non-2xx code is treated like 204: there is no update and no error state.
                if (!response.isSuccessful) { response.close(); return@launch }

                // string() reads the whole body into memory. A missing body ends the check without
                // touching state.
                val json = response.body?.string() ?: return@launch
                // Text that is not a JSON object makes JSONObject throw. The catch below absorbs
                // it.
                val obj  = JSONObject(json)

                // optInt falls back to 0 when "vc" is missing or cannot be converted, so such
                // replies stop at the next check.
                val remoteVersionCode = obj.optInt("vc", 0)
                // The only gate is the fixed floor of 1. For example, vc=1 publishes nothing and
                // vc=2 publishes Available. The installed version is not consulted here.
                if (remoteVersionCode <= 1) return@launch

                // optString gives "" for missing keys. A missing or blank "sh" or "rn" therefore
                // becomes null, which later skips the hash check. forceUpdate is true only when
                // "fu" is exactly 1.
                val updateInfo = DesktopUpdateInfo(
                    versionName   = obj.optString("vn", ""),
                    versionCode   = remoteVersionCode,
                    downloadUrl   = obj.optString("url", ""),
                    sha256        = obj.optString("sh").ifBlank { null },
                    releaseNotes  = obj.optString("rn").ifBlank { null },
                    forceUpdate   = obj.optInt("fu", 0) == 1
                )

                // A reply with no download URL is dropped, so Available always carries something
                // startUpdate can fetch.
                if (updateInfo.downloadUrl.isBlank()) return@launch

                // This overwrites whatever state is current. If a check finishes while a download
                // is running, it replaces the Downloading state.
                _state.value = UpdateState.Available(updateInfo)

            } catch (_: Exception) {
                // Network error, timeout, JSON parse error — silently ignore
            }
        }
    }

    // ── Download ──────────────────────────────────────────────────────────────

    /**
     * Downloads the installer file to temp directory.
     * Emits [UpdateState.Downloading] with 0–99 % progress, then [UpdateState.ReadyToInstall].
     */
    fun startUpdate(info: DesktopUpdateInfo) {
        // Set synchronously, before the coroutine starts, so collectors see Downloading at 0
        // before the connection is even opened.
        _state.value = UpdateState.Downloading(info, 0)

        scope.launch {
            try {
                // Only "windows" gets ".exe". Both the macos and linux values of osName get
                // ".dmg".
                val ext      = if (osName == "windows") ".exe" else ".dmg"
                // For example, versionCode 42 on Windows gives "bmc_update_42.exe" in
                // java.io.tmpdir. Downloading the same version again truncates and reuses that
                // file.
                val destFile = File(System.getProperty("java.io.tmpdir"), "bmc_update_${info.versionCode}$ext")

                val request  = Request.Builder().url(info.downloadUrl).get().build()
                // The server's Content-Length, read below, drives the progress figures.
                val response = http.newCall(request).execute()

                // For example, a 404 becomes Error with "Download failed (HTTP 404)". The code is
                // still readable after close because it is a field of the response.
                if (!response.isSuccessful) {
                    response.close()
                    _state.value = UpdateState.Error(info, "Download failed (HTTP ${response.code})")
                    return@launch
                }

                // A null body ends in Error, so the state never stays stuck at Downloading.
                val body        = response.body ?: run {
                    _state.value = UpdateState.Error(info, "Empty response")
                    return@launch
                }
                // contentLength() is -1 when the length is unknown, and 0 is also rejected. In
                // both cases totalBytes is null, no progress updates are sent, and the state stays
                // at Downloading 0 until the end.
                val totalBytes  = body.contentLength().takeIf { it > 0 }
                var downloaded  = 0L
                // The hash is fed the same chunks that are written to disk, so the file never has
                // to be read a second time to verify it.
                val digest      = MessageDigest.getInstance("SHA-256")

                // use closes the file even when the loop throws. The exception then reaches the
                // outer catch and becomes Error.
                FileOutputStream(destFile).use { out ->
                    val buf = ByteArray(65536)
                    // The network stream is read in 64 KiB chunks. use also closes this stream,
                    // which releases the response.
                    body.byteStream().use { input ->
                        var read: Int
                        // read returns -1 at end of stream. A read of 0 bytes keeps the loop going
                        // without changing anything.
                        while (input.read(buf).also { read = it } >= 0) {
                            out.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            downloaded += read
                            if (totalBytes != null) {
                                // For example, 30,000,000 of 120,000,000 bytes gives 25. At the
                                // last chunk the value 100 is clamped to 99, and so is any
                                // overshoot when the server sends more than it announced.
                                // Completion is signalled only by ReadyToInstall, never by 100.
                                val pct = ((downloaded * 100L) / totalBytes).toInt().coerceIn(0, 99)
                                // A new state is emitted for every chunk. StateFlow conflation
                                // keeps slow collectors from building a backlog.
                                _state.value = UpdateState.Downloading(info, pct)
                            }
                        }
                    }
                }

                // Optional SHA-256 integrity check
                val expected = info.sha256
                // With no hash from the server, the file is accepted on transfer success alone.
                if (!expected.isNullOrBlank()) {
                    // Each byte becomes two lowercase hex digits ("%02x" turns a negative byte
                    // into its unsigned value), so a SHA-256 gives 64 characters. digest() also
                    // resets the MessageDigest.
                    val actual = digest.digest().joinToString("") { b ->
                        "%02x".format(b)
                    }
                    // The comparison ignores case, so a server that sends uppercase hex still
                    // matches.
                    if (!actual.equals(expected, ignoreCase = true)) {
                        // The mismatching file is removed so it cannot be installed later by
                        // mistake.
                        destFile.delete()
                        _state.value = UpdateState.Error(info, "Integrity check failed — file corrupted")
                        return@launch
                    }
                }

                // The file goes into the state so the UI can pass it to installAndRelaunch.
                _state.value = UpdateState.ReadyToInstall(destFile, info)

            } catch (e: Exception) {
                // Any exception becomes Error, including I/O failures during writing and a dropped
                // connection mid-stream. A null message becomes "Unknown error".
                _state.value = UpdateState.Error(info, e.message ?: "Unknown error")
            }
        }
    }

    // ── Install ───────────────────────────────────────────────────────────────

    /**
     * Hands the downloaded installer to a platform helper and exits the app.
     *
     * Windows:
     *   • A PowerShell script waits for this process to exit, silently uninstalls the
     *     previous version, runs the installer with its own UI and launches the new exe.
     *
     * macOS (DMG):
     *   • A bash script mounts the DMG, copies the first .app it contains over the
     *     installed bundle with ditto (retrying with administrator privileges on failure),
     *     detaches the DMG and opens the updated bundle.
     *
     * Other systems: the file is opened with xdg-open.
     *
     * The app exits in every case.
     */
    fun installAndRelaunch(installFile: File) {
        // This runs on the IO scope. The finally block below ends the JVM once the helper process
        // has been started or the start has failed. The helper's completion is not waited for.
        scope.launch {
            try {
                // The branch follows the same osName mapping used to choose the installer
                // extension.
                when (osName) {
                    "windows" -> {
                        // In the script, $pkg is the registry DisplayName or key name to search
                        // for. It is also one of the folder names to probe and one of the exe
                        // names to look for.
                        val packageName = ActiveFlavor.winPackageName
                        // $appName is a second DisplayName match, a second folder and exe name,
                        // and the console title text.
                        val appName = ActiveFlavor.appName
                        // This process's PID goes into the script. The script polls it every 300
                        // ms for up to 30 s, then carries on whether or not this JVM has exited.
                        val pid = ProcessHandle.current().pid()
                        // The installer path is embedded inside double quotes. The script runs it
                        // with a visible UI and waits for it to finish, then deletes it at the
                        // end.
                        val installerPath = installFile.absolutePath

                        // The millisecond suffix gives each run a new script file. The script
                        // deletes itself at the end through $PSCommandPath.
                        val script = File(System.getProperty("java.io.tmpdir"), "bmc_upd_${System.currentTimeMillis()}.ps1")
                        script.writeText(
                            (
                                "\n" +
                                    "\t                            \$pkg       = \"$packageName\"\n" +
                                    "\t                            \$appPid    = $pid\n" +
                                    "\t                            \$installer = \"$installerPath\"\n" +
                                    "\t                            \$appName   = \"$appName\"\n" +
                                    "\t\n" +
                                    "\t                            # \u2500\u2500 UI \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                                    "\t                            try {\n" +
                                    "\t                                \$Host.UI.RawUI.WindowTitle     = \"\$appName - Actualizare\"\n" +
                                    "                                \$Host.UI.RawUI.BackgroundColor = \"Black\"\n" +
                                    "                                \$Host.UI.RawUI.ForegroundColor = \"Cyan\"\n" +
                                    "                                \$Host.UI.RawUI.BufferSize      = New-Object System.Management.Automation.Host.Size(70, 9999)\n" +
                                    "                                \$Host.UI.RawUI.WindowSize      = New-Object System.Management.Automation.Host.Size(70, 22)\n" +
                                    "                            } catch {}\n" +
                                    "                            Clear-Host\n" +
                                    "                            function hdr {\n" +
                                    "                                Write-Host \"\"\n" +
                                    "                                Write-Host \"  +------------------------------------------------------+\" -ForegroundColor Cyan\n" +
                                    "                                Write-Host \"  |  \$appName  -  Actualizare automata\" -ForegroundColor Cyan\n" +
                                    "                                Write-Host \"  +------------------------------------------------------+\" -ForegroundColor Cyan\n" +
                                    "\t                                Write-Host \"\"\n" +
                                    "\t                            }\n\n" +
                                    "\t                            function Test-IsAdmin {\n" +
                                    "\t                                return ([Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()).IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)\n" +
                                    "\t                            }\n\n" +
                                    "\t                            function Start-ProcessAndWait {\n" +
                                    "\t                                param(\n" +
                                    "\t                                    [string]\$FilePath,\n" +
                                    "\t                                    [string]\$Arguments = \"\",\n" +
                                    "\t                                    [bool]\$Elevate = \$false\n" +
                                    "\t                                )\n" +
                                    "\t                                \$startArgs = @{\n" +
                                    "\t                                    FilePath    = \$FilePath\n" +
                                    "\t                                    Wait        = \$true\n" +
                                    "\t                                    WindowStyle = \"Normal\"\n" +
                                    "\t                                }\n" +
                                    "\t                                if (-not [string]::IsNullOrWhiteSpace(\$Arguments)) {\n" +
                                    "\t                                    \$startArgs.ArgumentList = \$Arguments\n" +
                                    "\t                                }\n" +
                                    "\t                                if (\$Elevate) {\n" +
                                    "\t                                    \$startArgs.Verb = \"RunAs\"\n" +
                                    "\t                                }\n" +
                                    "\t                                Start-Process @startArgs\n" +
                                    "\t                            }\n" +
                                    "\t\n" +
                                    "\t                            # \u2500\u2500 [1/3] Asteapta inchiderea JVM \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                                    "\t                            hdr\n" +
                                    "                            Write-Host \"  [1/3]  Astept inchiderea aplicatiei...\" -ForegroundColor Gray\n" +
                                    "                            \$deadline = (Get-Date).AddSeconds(30)\n" +
                                    "                            while ((Get-Date) -lt \$deadline) {\n" +
                                    "                                if (-not (Get-Process -Id \$appPid -ErrorAction SilentlyContinue)) { break }\n" +
                                    "                                Start-Sleep -Milliseconds 300\n" +
                                    "                            }\n" +
                                    "                            Write-Host \"  [1/3]  Aplicatia s-a inchis.                  OK\" -ForegroundColor Green\n" +
                                    "                            Write-Host \"\"\n\n" +
                                    "\t                            # \u2500\u2500 Helper: cauta in registry uninstall string \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                                    "\t                            function Get-UninstallEntry(\$name) {\n" +
                                    "\t                                \$bases = @(\n" +
                                    "\t                                    @{ Path = \"HKCU:\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\"; Scope = \"HKCU\" },\n" +
                                    "\t                                    @{ Path = \"HKLM:\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\"; Scope = \"HKLM\" },\n" +
                                    "\t                                    @{ Path = \"HKLM:\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\"; Scope = \"HKLM\" }\n" +
                                    "\t                                )\n" +
                                    "\t                                foreach (\$b in \$bases) {\n" +
                                    "\t                                    \$e = Get-ChildItem \$b.Path -ErrorAction SilentlyContinue |\n" +
                                    "\t                                              ForEach-Object {\n" +
                                    "\t                                                  \$p = Get-ItemProperty \$_.PSPath -ErrorAction SilentlyContinue\n" +
                                    "\t                                                  if (\$p -and (\$p.DisplayName -eq \$name -or \$p.DisplayName -eq \$appName -or \$p.PSChildName -eq \$name)) {\n" +
                                    "\t                                                      [PSCustomObject]@{\n" +
                                    "\t                                                          DisplayName          = \$p.DisplayName\n" +
                                    "\t                                                          UninstallString      = \$p.UninstallString\n" +
                                    "\t                                                          QuietUninstallString = \$p.QuietUninstallString\n" +
                                    "\t                                                          InstallLocation      = \$p.InstallLocation\n" +
                                    "\t                                                          DisplayIcon          = \$p.DisplayIcon\n" +
                                    "\t                                                          Scope                = \$b.Scope\n" +
                                    "\t                                                      }\n" +
                                    "\t                                                  }\n" +
                                    "\t                                              } |\n" +
                                    "\t                                              Select-Object -First 1\n" +
                                    "\t                                    if (\$e) { return \$e }\n" +
                                    "\t                                }\n" +
                                    "\t                                return \$null\n" +
                                    "\t                            }\n\n" +
                                    "\t                            function Invoke-QuietUninstall(\$entry) {\n" +
                                    "\t                                \$needsAdmin = \$entry.Scope -eq \"HKLM\" -and -not (Test-IsAdmin)\n" +
                                    "\t                                \$us = if (\$entry.QuietUninstallString) { \$entry.QuietUninstallString } else { \$entry.UninstallString }\n" +
                                    "\t                                if ([string]::IsNullOrWhiteSpace(\$us)) { return }\n\n" +
                                    "\t                                if (\$us -match 'msiexec|MsiExec') {\n" +
                                    "\t                                    \$guid = [regex]::Match(\$us, '\\{[^}]+\\}').Value\n" +
                                    "\t                                    if (\$guid) {\n" +
                                    "\t                                        Start-ProcessAndWait \"msiexec.exe\" \"/x \$guid /quiet /norestart\" \$needsAdmin\n" +
                                    "\t                                    }\n" +
                                    "\t                                    return\n" +
                                    "\t                                }\n\n" +
                                    "\t                                \$file = \$us\n" +
                                    "\t                                \$args = \"\"\n" +
                                    "\t                                if (\$us -match '^\\s*\"([^\"]+)\"\\s*(.*)\$') {\n" +
                                    "\t                                    \$file = \$matches[1]\n" +
                                    "\t                                    \$args = \$matches[2]\n" +
                                    "\t                                } elseif (\$us -match '^\\s*([^\\s]+)\\s*(.*)\$') {\n" +
                                    "\t                                    \$file = \$matches[1]\n" +
                                    "\t                                    \$args = \$matches[2]\n" +
                                    "\t                                }\n" +
                                    "\t                                if (\$args -notmatch '(/quiet|/qn|/passive|/s|/silent)') {\n" +
                                    "\t                                    \$args = \"\$args /quiet /norestart\".Trim()\n" +
                                    "\t                                }\n" +
                                    "\t                                Start-ProcessAndWait \$file \$args \$needsAdmin\n" +
                                    "\t                            }\n\n" +
                                    "\t                            function Get-ExeFromRegistryValue(\$value) {\n" +
                                    "\t                                if ([string]::IsNullOrWhiteSpace(\$value)) { return \$null }\n" +
                                    "\t                                \$v = \$value.Trim()\n" +
                                    "\t                                if (\$v.StartsWith('\"')) {\n" +
                                    "\t                                    \$end = \$v.IndexOf('\"', 1)\n" +
                                    "\t                                    if (\$end -gt 1) { \$v = \$v.Substring(1, \$end - 1) }\n" +
                                    "\t                                } else {\n" +
                                    "\t                                    \$v = (\$v -split ',')[0].Trim()\n" +
                                    "\t                                }\n" +
                                    "\t                                \$v = \$v.Trim('\"')\n" +
                                    "\t                                if (Test-Path \$v) { return (Resolve-Path \$v).Path }\n" +
                                    "\t                                return \$null\n" +
                                    "\t                            }\n\n" +
                                    "\t                            function Add-Candidate(\$list, \$path) {\n" +
                                    "\t                                if (-not [string]::IsNullOrWhiteSpace(\$path)) {\n" +
                                    "\t                                    [void]\$list.Add(\$path.Trim('\"'))\n" +
                                    "\t                                }\n" +
                                    "\t                            }\n\n" +
                                    "\t                            function Find-InstalledExe(\$entry) {\n" +
                                    "\t                                \$exeNames = New-Object System.Collections.Generic.List[string]\n" +
                                    "\t                                foreach (\$n in @(\"\$pkg.exe\", \"\$appName.exe\", \"BMC.exe\", \"Bmc.exe\")) {\n" +
                                    "\t                                    if (-not [string]::IsNullOrWhiteSpace(\$n) -and -not \$exeNames.Contains(\$n)) {\n" +
                                    "\t                                        [void]\$exeNames.Add(\$n)\n" +
                                    "\t                                    }\n" +
                                    "\t                                }\n\n" +
                                    "\t                                if (\$entry) {\n" +
                                    "\t                                    \$fromIcon = Get-ExeFromRegistryValue \$entry.DisplayIcon\n" +
                                    "\t                                    if (\$fromIcon) { return \$fromIcon }\n" +
                                    "\t                                }\n\n" +
                                    "\t                                \$candidates = New-Object System.Collections.Generic.List[string]\n" +
                                    "\t                                if (\$entry -and -not [string]::IsNullOrWhiteSpace(\$entry.InstallLocation)) {\n" +
                                    "\t                                    foreach (\$exe in \$exeNames) {\n" +
                                    "\t                                        Add-Candidate \$candidates (Join-Path \$entry.InstallLocation \$exe)\n" +
                                    "\t                                    }\n" +
                                    "\t                                }\n\n" +
                                    "\t                                foreach (\$base in @(\$env:LOCALAPPDATA, \"\$env:LOCALAPPDATA\\Programs\", \$env:ProgramFiles, \$env:ProgramW6432)) {\n" +
                                    "\t                                    if ([string]::IsNullOrWhiteSpace(\$base)) { continue }\n" +
                                    "\t                                    foreach (\$dirName in @(\$pkg, \$appName)) {\n" +
                                    "\t                                        if ([string]::IsNullOrWhiteSpace(\$dirName)) { continue }\n" +
                                    "\t                                        foreach (\$exe in \$exeNames) {\n" +
                                    "\t                                            Add-Candidate \$candidates (Join-Path (Join-Path \$base \$dirName) \$exe)\n" +
                                    "\t                                        }\n" +
                                    "\t                                    }\n" +
                                    "\t                                }\n\n" +
                                    "\t                                foreach (\$candidate in \$candidates) {\n" +
                                    "\t                                    if (Test-Path \$candidate) { return (Resolve-Path \$candidate).Path }\n" +
                                    "\t                                }\n\n" +
                                    "\t                                foreach (\$root in @(\$env:LOCALAPPDATA, \"\$env:LOCALAPPDATA\\Programs\", \$env:ProgramFiles, \$env:ProgramW6432)) {\n" +
                                    "\t                                    if ([string]::IsNullOrWhiteSpace(\$root) -or -not (Test-Path \$root)) { continue }\n" +
                                    "\t                                    foreach (\$exe in \$exeNames) {\n" +
                                    "\t                                        \$found = Get-ChildItem -Path \$root -Filter \$exe -Recurse -Depth 4 -ErrorAction SilentlyContinue | Select-Object -First 1\n" +
                                    "\t                                        if (\$found) { return \$found.FullName }\n" +
                                    "\t                                    }\n" +
                                    "\t                                }\n" +
                                    "\t                                return \$null\n" +
                                    "\t                            }\n" +
                                    "\t\n" +
                                    "\t                            # \u2500\u2500 [2/3] Dezinstalare versiune veche \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                                    "\t                            Write-Host \"  [2/3]  Caut versiunea instalata...\" -ForegroundColor White\n" +
                                    "\t                            \$old = Get-UninstallEntry \$pkg\n" +
                                    "\t                            if (\$old) {\n" +
                                    "\t                                Write-Host \"  [2/3]  Dezinstalare silentioasa...\" -ForegroundColor White\n" +
                                    "\t                                Invoke-QuietUninstall \$old\n" +
                                    "\t                                Start-Sleep 2\n" +
                                    "\t                                Write-Host \"  [2/3]  Versiunea veche stearsa.            OK\" -ForegroundColor Green\n" +
                                    "\t                            } else {\n" +
                                    "                                Write-Host \"  [2/3]  Nicio versiune anterioara.          OK\" -ForegroundColor Yellow\n" +
                                    "                            }\n" +
                                    "                            Write-Host \"\"\n\n" +
                                    "\t                            # \u2500\u2500 [3/3] Instalare noua versiune (cu UI vizibil) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" +
                                    "\t                            Write-Host \"  [3/3]  Se deschide instalatorul...\" -ForegroundColor White\n" +
                                    "\t                            Write-Host \"         Urmareste fereastra de instalare si apasa Next/Install.\" -ForegroundColor Gray\n" +
                                    "\t                            # Fara /quiet: userul vede progress bar-ul real al instalatorului\n" +
                                    "\t                            # -Wait: asteptam sa termine inainte de a lansa noul EXE\n" +
                                    "\t                            Start-ProcessAndWait \$installer\n" +
                                    "\t                            Start-Sleep 2\n" +
                                    "\t\n" +
                                    "\t                            \$newExe = \$null\n" +
                                    "\t                            \$reg = \$null\n" +
                                    "\t                            \$deadline = (Get-Date).AddSeconds(90)\n" +
                                    "\t                            while ((Get-Date) -lt \$deadline) {\n" +
                                    "\t                                \$reg = Get-UninstallEntry \$pkg\n" +
                                    "\t                                \$newExe = Find-InstalledExe \$reg\n" +
                                    "\t                                if (\$newExe) { break }\n" +
                                    "\t                                Start-Sleep 2\n" +
                                    "\t                            }\n" +
                                    "\t\n" +
                                    "\t                            if (\$newExe) {\n" +
                                    "\t                                Write-Host \"  [3/3]  Instalare finalizata.               OK\" -ForegroundColor Green\n" +
                                    "\t                                Write-Host \"\"\n" +
                                    "\t                                Write-Host \"  Pornire aplicatie noua...\" -ForegroundColor Cyan\n" +
                                    "\t                                Start-Process -FilePath \$newExe -WorkingDirectory (Split-Path \$newExe -Parent)\n" +
                                    "\t                                Start-Sleep 2\n" +
                                    "\t                                Write-Host \"  Gata! Fereastra se inchide in 4 secunde...\" -ForegroundColor Gray\n" +
                                    "                                Start-Sleep 4\n" +
                                    "\t                            } else {\n" +
                                    "\t                                Write-Host \"\"\n" +
                                    "\t                                Write-Host \"  EROARE: Executabilul nu a fost gasit!\" -ForegroundColor Red\n" +
                                    "\t                                Write-Host \"  InstallLocation din registry: \$(\$reg.InstallLocation)\" -ForegroundColor Yellow\n" +
                                    "\t                                Write-Host \"  Cauta manual in LocalAppData sau Program Files: \$pkg\\\$pkg.exe\" -ForegroundColor Yellow\n" +
                                    "\t                                Write-Host \"\"\n" +
                                    "\t                                Write-Host \"  Apasa Enter pentru a inchide...\"\n" +
                                    "\t                                Read-Host | Out-Null\n" +
                                    "                            }\n\n" +
                                    "                            Remove-Item \$installer   -Force -ErrorAction SilentlyContinue\n" +
                                    "                            Remove-Item \$PSCommandPath -Force -ErrorAction SilentlyContinue\n" +
                                    "                        "
                            ).trimIndent()
                        )
                        // After the installer exits, the script polls every 2 s for up to 90 s for
                        // the new exe. It tries, in turn, the DisplayIcon path (quoted, or cut at
                        // the comma), InstallLocation joined with each candidate exe name, the
                        // LOCALAPPDATA, Programs and Program Files folders with each folder name,
                        // and finally a recursive search 4 levels deep. It then launches the exe,
                        // or waits for Enter when none is found.
                        ProcessBuilder(
                            "powershell.exe",
                            "-NoProfile",
                            "-ExecutionPolicy", "Bypass",
                            "-WindowStyle", "Normal",
                            "-File", script.absolutePath
                        ).start()
                    }

                    "macos" -> {
                        // appName is used both to build the fallback bundle path and to fill the
                        // script's APP_NAME variable.
                        val appName = ActiveFlavor.appName

                        // This is the bundle that will be deleted and replaced. It is the
                        // enclosing .app of the running app when that can be found, and otherwise
                        // /Applications/<appName>.app, whether or not that exists.
                        val installedBundle = findAppBundle(appName)
                        // The parent of a bundle path such as /Applications/X.app is
                        // /Applications. The fallback only applies to a path with no parent.
                        val destDir = installedBundle.parentFile?.absolutePath ?: "/Applications"

                        // The millisecond suffix gives each run its own script. The script removes
                        // itself at the end.
                        val scriptFile = File(
                            System.getProperty("java.io.tmpdir"),
                            "bmc_update_${System.currentTimeMillis()}.sh"
                        )
                        // The log has a fixed name, and the script's first echo uses ">", so each
                        // update run overwrites the previous log.
                        val logFile = File(System.getProperty("java.io.tmpdir"), "bmc_update.log")
                        // ${'$'} emits a literal $ for bash, and trimIndent strips the shared
                        // margin so "#!/bin/bash" starts the first line. The script waits a fixed
                        // 3 s with no PID check. It mounts the DMG and takes the last /Volumes
                        // path from hdiutil's output, then picks the first top-level .app. It
                        // refuses any destination not ending in .app, replaces the bundle with
                        // ditto, and retries with administrator rights through osascript if that
                        // fails. It opens the bundle only on success, and always deletes itself
                        // and the DMG.
                        scriptFile.writeText(
                            (
                                "\n" +
                                    "                            #!/bin/bash\n" +
                                    "                            LOG=\"${logFile.absolutePath}\"\n" +
                                    "                            DMG=\"${installFile.absolutePath}\"\n" +
                                    "                            APP_NAME=\"$appName\"\n" +
                                    "                            DEST_BUNDLE=\"$installedBundle\"\n" +
                                    "                            DEST_DIR=\"$destDir\"\n" +
                                    "                            \n" +
                                    "                            echo \"=== BMC Update ${'$'}(date) ===\" > \"${'$'}LOG\"\n" +
                                    "                            echo \"DMG: ${'$'}DMG\" >> \"${'$'}LOG\"\n" +
                                    "                            echo \"Dest: ${'$'}DEST_BUNDLE\" >> \"${'$'}LOG\"\n" +
                                    "                            \n" +
                                    "                            sleep 3\n" +
                                    "                            \n" +
                                    "                            # Montează DMG — parsare corectă cu tab ca separator\n" +
                                    "                            MOUNT=${'$'}(hdiutil attach \"${'$'}DMG\" -nobrowse -noautoopen 2>>\"${'$'}LOG\" \\\n" +
                                    "                                | awk -F'\\t' '/\\/Volumes\\//{ match(\$0, /\\/Volumes\\/[^\\t]+/); print substr(\$0, RSTART, RLENGTH) }' \\\n" +
                                    "                                | tail -1 | sed 's/[[:space:]]*${'$'}//')\n" +
                                    "                            echo \"Mount: ${'$'}MOUNT\" >> \"${'$'}LOG\"\n" +
                                    "                            \n" +
                                    "                            if [ -z \"${'$'}MOUNT\" ] || [ ! -d \"${'$'}MOUNT\" ]; then\n" +
                                    "                                echo \"ERROR: Mount failed\" >> \"${'$'}LOG\"\n" +
                                    "                                exit 1\n" +
                                    "                            fi\n" +
                                    "                            \n" +
                                    "                            # Găsește primul .app din DMG (indiferent de nume exact)\n" +
                                    "                            SRC_APP=${'$'}(find \"${'$'}MOUNT\" -maxdepth 1 -name \"*.app\" | head -1)\n" +
                                    "                            echo \"Source app: ${'$'}SRC_APP\" >> \"${'$'}LOG\"\n" +
                                    "                            \n" +
                                    "                            if [ -z \"${'$'}SRC_APP\" ] || [ ! -d \"${'$'}SRC_APP\" ]; then\n" +
                                    "                                echo \"ERROR: No .app found in DMG\" >> \"${'$'}LOG\"\n" +
                                    "                                hdiutil detach \"${'$'}MOUNT\" -quiet 2>/dev/null\n" +
                                    "                                exit 1\n" +
                                    "                            fi\n" +
                                    "                            \n" +
                                    "                            case \"${'$'}DEST_BUNDLE\" in\n" +
                                    "                                *.app) ;;\n" +
                                    "                                *)\n" +
                                    "                                    echo \"ERROR: Refusing to install into non-app path: ${'$'}DEST_BUNDLE\" >> \"${'$'}LOG\"\n" +
                                    "                                    hdiutil detach \"${'$'}MOUNT\" -quiet 2>>\"${'$'}LOG\"\n" +
                                    "                                    exit 1\n" +
                                    "                                    ;;\n" +
                                    "                            esac\n" +
                                    "                            \n" +
                                    "                            if [ -d \"${'$'}DEST_BUNDLE/Contents/Contents\" ]; then\n" +
                                    "                                echo \"WARN: Removing invalid nested Contents folder from previous failed update\" >> \"${'$'}LOG\"\n" +
                                    "                                rm -rf \"${'$'}DEST_BUNDLE/Contents/Contents\" 2>>\"${'$'}LOG\"\n" +
                                    "                            fi\n" +
                                    "                            \n" +
                                    "                            # Șterge varianta veche și copiază cu ditto\n" +
                                    "                            rm -rf \"${'$'}DEST_BUNDLE\" 2>>\"${'$'}LOG\"\n" +
                                    "                            ditto \"${'$'}SRC_APP\" \"${'$'}DEST_BUNDLE\" >> \"${'$'}LOG\" 2>&1\n" +
                                    "                            DITTO_CODE=${'$'}?\n" +
                                    "                            echo \"ditto exit: ${'$'}DITTO_CODE\" >> \"${'$'}LOG\"\n" +
                                    "                            \n" +
                                    "                            # Dacă ditto a eșuat (permissions) → retry cu admin via osascript\n" +
                                    "                            if [ ${'$'}DITTO_CODE -ne 0 ]; then\n" +
                                    "                                echo \"Retrying with admin privileges...\" >> \"${'$'}LOG\"\n" +
                                    "                                osascript -e \"do shell script \\\"rm -rf '${'$'}DEST_BUNDLE' && ditto '${'$'}SRC_APP' '${'$'}DEST_BUNDLE'\\\" with administrator privileges\" >> \"${'$'}LOG\" 2>&1\n" +
                                    "                                DITTO_CODE=${'$'}?\n" +
                                    "                                echo \"admin ditto exit: ${'$'}DITTO_CODE\" >> \"${'$'}LOG\"\n" +
                                    "                            fi\n" +
                                    "                            \n" +
                                    "                            hdiutil detach \"${'$'}MOUNT\" -quiet 2>>\"${'$'}LOG\"\n" +
                                    "                            \n" +
                                    "                            if [ ${'$'}DITTO_CODE -eq 0 ] && [ -d \"${'$'}DEST_BUNDLE\" ]; then\n" +
                                    "                                echo \"Update OK — launching ${'$'}DEST_BUNDLE\" >> \"${'$'}LOG\"\n" +
                                    "                                open \"${'$'}DEST_BUNDLE\"\n" +
                                    "                            else\n" +
                                    "                                echo \"ERROR: Install failed\" >> \"${'$'}LOG\"\n" +
                                    "                            fi\n" +
                                    "                            \n" +
                                    "                            rm -f \"${scriptFile.absolutePath}\"\n" +
                                    "                            rm -f \"${'$'}DMG\"\n" +
                                    "                        "
                            ).trimIndent()
                        )
                        // Marking the file executable is not needed for the launch below, because
                        // bash is invoked with the script as an argument.
                        scriptFile.setExecutable(true)

                        // stdout and stderr are discarded, so the script's diagnostics exist only
                        // in the log file.
                        ProcessBuilder("/bin/bash", scriptFile.absolutePath)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start()
                    }

                    else -> {
                        // On any other system the file is only handed to the desktop's default
                        // opener. Nothing relaunches the app.
                        ProcessBuilder("xdg-open", installFile.absolutePath).start()
                    }
                }
            } catch (_: Exception) {
            } finally {
                // This runs on success and after a swallowed exception alike, so calling
                // installAndRelaunch always terminates the app. The started helper process is not
                // awaited.
                exitProcess(0)
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private val osName: String by lazy {
        // A missing os.name yields "", which falls through to "linux".
        val name = System.getProperty("os.name", "").lowercase()
        // "mac" is tested first, so an OS name containing both substrings maps to macos.
        when {
            // For example, "Mac OS X" lowercased contains "mac" and maps to "macos".
            name.contains("mac") -> "macos"
            // For example, "Windows 11" lowercased contains "win" and maps to "windows".
            name.contains("win") -> "windows"
            else -> "linux"
        }
    }

    // Short code sent to the update endpoint for the active flavor
    private val flavorCode: String by lazy {
        // Three known flavor ids map to two-letter codes. Any other id is sent unchanged as the
        // code.
        when (ActiveFlavor.flavorId) {
            "romaniadigitala" -> "rg"
            "biopixel"        -> "bp"
            "celinemedia"     -> "cl"
            else              -> ActiveFlavor.flavorId
        }
    }

    /**
     * The URL is built on each check, so a backendUrl read from ActiveFlavor at that moment is
     * used.
     */
    private fun buildCheckUrl(): String {
        // Values are inserted without URL encoding. For example, on Windows with an unmapped
        // flavor id "x", the query ends "?p=windows&a=x".
        return "${ActiveFlavor.backendUrl}/wp-json/wp/v2/media/app-update.php?p=$osName&a=$flavorCode"
    }

    /**
     * The returned File may not exist. The bash script checks it only for a ".app" suffix before
     * deleting it.
     */
    private fun findAppBundle(appName: String): File {
        // When this property is set, it points inside the running bundle. When it is absent, the
        // default install location is used instead.
        val composeRoot = System.getProperty("compose.application.resources.dir")
        if (composeRoot != null) {
            // The walk goes up from the resources directory to the first ancestor whose name ends
            // in .app, ignoring case. For example, /Applications/X.app/Contents/app/resources
            // gives /Applications/X.app. It returns null at the root if no ancestor matches.
            generateSequence(File(composeRoot)) { it.parentFile }
                .firstOrNull { it.name.endsWith(".app", ignoreCase = true) }
                ?.let { return it }
        }
        // This fallback is used when no enclosing .app is found or the property is unset.
        return File("/Applications/$appName.app")
    }
}
