package com.zaldetra.iptv.windows.player

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import java.io.File
import java.net.URI

/**
 * Macara de boot-up pentru bibliotecile native VLC.
 *
 * IMPLEMENTARE 100% RUNTIME via JNA — nicio linie de C++ necesară:
 *  - [PosixLibC.setenv]  → macOS / Linux
 *  - [WinCRT._putenv_s]  → Windows
 *
 * ORDINE:
 *   1. detectPlatform()     → calculează platformPath ÎNAINTE de orice altceva
 *   2. System.setProperty() → proprietăți pentru JNA / vlcj
 *   3. setEnvNative()       → runtime JNA; libc / msvcrt
 *   4. preloadNative()      → libvlccore încărcat înainte de libvlc
 */
object VlcNativesBootstrap {

    // ── JNA interfaces ────────────────────────────────────────────────────────

    /** `setenv(char *name, char *value, int overwrite)` — macOS + Linux. */
    private interface PosixLibC : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
    }

    /** `_putenv_s(const char *name, const char *value)` — Windows UCRT/MSVCRT. */
    private interface WinCRT : Library {
        fun _putenv_s(name: String, value: String): Int
    }

    // ── Path-ul către directorul de plugins VLC rezolvat ──────────────────────
    /** Disponibil după `apply()`, dacă directorul `plugins` există. */
    var pluginPathForVlc: String? = null
        private set

    // ── Rădăcina directorului de natives din resurse ──────────────────────────
    private const val NATIVES_ROOT = "vlc-natives"

    // ── apply() ──────────────────────────────────────────────────────────────
    fun apply(): Boolean {
        // Must run before any JNA call below. With it set, JNA uses its own native library and
        // ignores any system-wide copy.
        System.setProperty("jna.nosys", "true")

        // Every later directory depends on the platform path, so it is computed first.
        val platformPath = detectPlatform()
        val nativesPath = "$NATIVES_ROOT/$platformPath"

        // When no non-empty natives directory is found, this returns false before any property or
        // environment variable is set.
        val dir = resolveDir(nativesPath)
        if (dir == null) {
            println("BMC-VLC-BOOT: natives nu a fost găsit pentru '$nativesPath'")
            println("BMC-VLC-BOOT: plasează libvlc în src/main/resources/$nativesPath/")
            return false
        }

        val absolutePath = dir.absolutePath

        // ── 1) Proprietăți Java (vlcj + JNA) ─────────────────────────────────
        System.setProperty("jna.library.path", absolutePath)
        System.setProperty("vlcj.lib.path",    absolutePath)
        System.setProperty("vlcj.log.level",   "INFO")

        // A failure here is swallowed, so the properties above still apply.
        runCatching {
            NativeLibrary.addSearchPath("vlc",    absolutePath)
            NativeLibrary.addSearchPath("libvlc", absolutePath)
        }

        // ── 2) Directorul de PLUGINS VLC ─────────────────────────────────────
        val pluginsDir = File(dir, "plugins")
        // Without a plugins folder, pluginPathForVlc stays null and VLC_PLUGIN_PATH keeps its old
        // value.
        if (pluginsDir.exists()) {
            pluginPathForVlc = pluginsDir.absolutePath

            setEnvNative("VLC_PLUGIN_PATH", pluginsDir.absolutePath)

            // Java keeps a copy of the environment taken at JVM start, so this usually still shows
            // the old value even after a successful native setenv.
            val actualEnv = System.getenv("VLC_PLUGIN_PATH")
            println("BMC-VLC-BOOT: pluginPath = ${pluginsDir.absolutePath}")
            println("BMC-VLC-BOOT: System.getenv(VLC_PLUGIN_PATH) = $actualEnv")
        }

        // ── 3) Variabila de mediu pentru dylib-uri ───────────────────────────
        setEnvNative("DYLD_LIBRARY_PATH",                         absolutePath)

        // ── 4) Preload libvlccore ÎNAINTE de libvlc ──────────────────────────
        preloadNative(dir, listOf("libvlccore.9.dylib", "libvlccore.dylib", "libvlccore.dll", "libvlccore.so.9", "libvlccore.so"))
        // libvlc depends on libvlccore, so the core is loaded first. Each list mixes macOS, Windows
        // and Linux names, and only files present in dir are tried. On Linux the preloaded core is
        // what libvlc resolves, as the loader ignores a library path set after start.
        preloadNative(dir, listOf("libvlc.5.dylib",     "libvlc.dylib",     "libvlc.dll",     "libvlc.so.5",     "libvlc.so"))

        println("BMC-VLC-BOOT: OK  platform='$platformPath'  path='$absolutePath'")
        return true
    }

    // ── Setter public pentru path-ul de plugins ──────────────────────────────
    fun setPluginPathEnv(path: String) {
        setEnvNative("VLC_PLUGIN_PATH", path)
    }

    // ── detectPlatform() ─────────────────────────────────────────────────────
    private fun detectPlatform(): String {
        val os   = System.getProperty("os.name",  "").lowercase()
        val arch = System.getProperty("os.arch",  "").lowercase()
        return when {
            os.contains("win") -> "windows"
            // Any Mac architecture other than aarch64 maps to x86_64.
            os.contains("mac") -> when (arch) {
                "aarch64" -> "macos/aarch64"
                else      -> "macos/x86_64"
            }
            else -> "linux"
        }
    }

    // ── resolveDir() ─────────────────────────────────────────────────────────
    private fun resolveDir(subPath: String): File? {
        // Only the macOS aarch64 path has a fallback. Windows and Linux return null on a miss.
        tryResolveDir(subPath)?.let { return it }
        // Fallback: aarch64 gol → x86_64 (necesită JVM x86_64 / Rosetta)
        if (subPath.endsWith("macos/aarch64")) {
            println("BMC-VLC-BOOT: aarch64 gol — fallback x86_64 (necesită JVM x86_64 / Rosetta)")
            return tryResolveDir("$NATIVES_ROOT/macos/x86_64")
        }
        return null
    }

    /**
     * Locations are tried in order A to D, and the first non-empty directory wins.
     */
    private fun tryResolveDir(subPath: String): File? {
        // A) Compose: compose.application.resources.dir ($resdir/$subPath)
        System.getProperty("compose.application.resources.dir")
            ?.let { File(it, subPath).takeIfNonEmptyDir() }
            ?.let { println("BMC-VLC-BOOT: găsit via compose.application.resources.dir"); return it }

        // B) Dezvoltare: IDE / Gradle run (user.dir = rădăcina proiectului)
        File(System.getProperty("user.dir", "."), "src/main/resources/$subPath")
            .takeIfNonEmptyDir()
            ?.let { println("BMC-VLC-BOOT: găsit via user.dir/src/main/resources (dev mode)"); return it }

        // C) Resursă din classpath
        runCatching {
            val cl  = VlcNativesBootstrap::class.java.classLoader
            val res = cl?.getResource(subPath) ?: return@runCatching null
            // Resource URLs can hold raw spaces, which URI rejects. A jar: URL makes File throw,
            // runCatching turns that into null, and the search moves on to D.
            File(URI(res.toString().replace(" ", "%20"))).takeIfNonEmptyDir()
        }.getOrNull()?.let { println("BMC-VLC-BOOT: găsit via classpath resource"); return it }

        // D) Lângă JAR
        runCatching {
            // location is the JAR or classes folder, and its parent is searched. For example,
            // app/lib/x.jar leads to app/lib/vlc-natives/windows.
            VlcNativesBootstrap::class.java.protectionDomain.codeSource.location.toURI()
                .let { File(it).parentFile?.let { root -> File(root, subPath).takeIfNonEmptyDir() } }
        }.getOrNull()?.let { println("BMC-VLC-BOOT: găsit lângă JAR"); return it }

        return null
    }

    // ── setEnvNative() ───────────────────────────────────────────────────────
    private fun setEnvNative(key: String, value: String) {
        val os = System.getProperty("os.name", "").lowercase()
        runCatching {
            when {
                os.contains("win") -> {
                    // The return codes of _putenv_s and setenv are not checked, so "OK" only means
                    // the call did not throw.
                    val crt = Native.load("msvcrt", WinCRT::class.java)
                    crt._putenv_s(key, value)
                }
                else -> {
                    val libc = if (os.contains("mac")) "/usr/lib/libSystem.B.dylib" else "libc.so.6"
                    val crt = Native.load(libc, PosixLibC::class.java)
                    // overwrite = 1 replaces an existing value.
                    crt.setenv(key, value, 1)
                }
            }
            println("BMC-VLC-BOOT: setenv $key OK")
        }.onFailure { println("BMC-VLC-BOOT: setenv FAILED: $it") }
    }

    // ── Helper: director ne-gol (ignoră .gitkeep) ─────────────────────────────
    private fun File.takeIfNonEmptyDir(): File? =
        if (isDirectory && (listFiles()?.any { it.name != ".gitkeep" } == true)) this else null

    // ── preloadNative() ──────────────────────────────────────────────────────
    /**
     * Încarcă explicit o librărie nativă VLC dintr-un director de natives.
     *
     * Se încearcă DOAR prima librărie existentă din listă, în ordinea priorității.
     */
    private fun preloadNative(dir: File, candidates: List<String>) {
        for (name in candidates) {
            val file = File(dir, name)
            if (file.exists()) {
                try {
                    System.load(file.absolutePath)
                    println("BMC-VLC-BOOT: preloaded $name")
                } catch (e: UnsatisfiedLinkError) {
                    println("BMC-VLC-BOOT: preload $name FAILED: ${e.message}")
                }
                // Stops after the first existing file even if its load failed, so later names are
                // not tried.
                return  // încarcă DOAR prima găsită în ordinea priorității
            }
        }
    }
}
