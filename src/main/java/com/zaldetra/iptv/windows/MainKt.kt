/*
 * Starts the desktop app by installing a process-wide uncaught-exception handler and building a
 * 256px launcher icon from two bundled images. It then starts Koin and shares Koin's OkHttpClient
 * with both the update manager and Coil's singleton image loader. The Koin instance, update
 * manager and icon must all exist before application starts, because MainWindowContent receives
 * them directly.
 */
package com.zaldetra.iptv.windows

import androidx.compose.ui.window.application

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.di.appModule
import com.zaldetra.iptv.windows.update.UpdateManager

import java.io.File

import okhttp3.Call
import okhttp3.OkHttpClient

import okio.Path.Companion.toOkioPath

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin

fun main(args: Array<String>) {
    // This is installed first so that failures during icon building, Koin startup or composition
    // all reach it; it only prints to stderr and never rethrows or exits.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        // Compose Desktop can throw "Size set after ComposeScene is closed" around window
        // minimizing. Swallow it so we don't tear down the app.
        val isComposeMinimizeBug =
            throwable.message?.contains("Size set after ComposeScene is closed") == true ||
                throwable.cause?.message?.contains("Size set after ComposeScene is closed") == true
        if (isComposeMinimizeBug) {
            System.err.println("[WARN] Swallowed Compose Desktop minimize bug on thread ${thread.name}")
        } else {
            System.err.println("[FATAL] Uncaught exception in thread ${thread.name}: ${throwable.message}")
            throwable.printStackTrace()
        }
    }

    // Generate Launcher Icon (compositing background + foreground)
    val size = 256
    // ARGB keeps the logo's transparent areas, and the layers are drawn back to front onto this
    // canvas.
    val iconImage = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB)
    val g2d = iconImage.createGraphics()
    g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)

    // If this resource is missing, a solid colour fills the canvas instead; if it exists but
    // cannot be decoded, the background is left transparent.
    val bgStream = object {}.javaClass.getResourceAsStream("/ic_launcher_background.png")
    if (bgStream != null) {
        val bgImage = kotlin.runCatching { javax.imageio.ImageIO.read(bgStream) }.getOrNull()
        if (bgImage != null) {
            g2d.drawImage(bgImage, 0, 0, size, size, null)
        }
        bgStream.close()
    } else {
        g2d.color = java.awt.Color(0x5454AC)
        g2d.fillRect(0, 0, size, size)
    }

    val fgStream = object {}.javaClass.getResourceAsStream("/logo.png")
    if (fgStream != null) {
        val fgImage = kotlin.runCatching { javax.imageio.ImageIO.read(fgStream) }.getOrNull()
        if (fgImage != null) {
            // The foreground layer is scaled to 164px and centered within the 256px icon.
            val fgSize = 164
            // For example, (256 - 164) / 2 = 46, so the logo covers pixels 46 to 209 on both axes.
            val offset = (size - fgSize) / 2
            g2d.drawImage(fgImage, offset, offset, fgSize, fgSize, null)
        }
        fgStream.close()
    }
    // Only the Graphics2D is released here; iconImage stays usable and is later passed to the
    // window.
    g2d.dispose()

    // The returned Koin instance resolves the shared OkHttpClient here and is also handed to
    // MainWindowContent.
    val koin = startKoin { installAppModules(this) }.koin
    val client = koin.get<okhttp3.OkHttpClient>()
    val coilCacheDir = File(System.getProperty("user.home"), "Library/Caches/${ActiveFlavor.appName} IPTV/coil")
    val updateManager = UpdateManager(client)

    // setSafe registers a factory rather than a loader, so createImageLoader runs only when Coil
    // first asks for the singleton, and it reuses the same client.
    SingletonImageLoader.setSafe { createImageLoader(client, coilCacheDir, it) }

    application {
        MainWindowContent(koin, updateManager, iconImage)(this)
    }
}

private fun installAppModules(application: KoinApplication) {
    application.modules(appModule)
}

/**
 * This identity conversion lets client::toCallFactory act as a function that returns the client as
 * a Call.Factory, which is what OkHttpNetworkFetcherFactory takes here.
 */
private fun Call.Factory.toCallFactory(): Call.Factory = this

private fun createImageLoader(client: OkHttpClient, coilCacheDir: File, context: PlatformContext): ImageLoader {
    return ImageLoader.Builder(context)
        .components {
            add(OkHttpNetworkFetcherFactory(client::toCallFactory), Uri::class)
        }
        // 64 MB memory cache
        .memoryCache { MemoryCache.Builder().maxSizeBytes(64 * 1024 * 1024).build() }
        .diskCache {
            // The disk cache is capped at 150 × 1024 × 1024 = 157,286,400 bytes in the coil
            // directory under the user's home.
            DiskCache.Builder()
                .directory(coilCacheDir.toOkioPath())
                .maxSizeBytes(150L * 1024 * 1024)
                .build()
        }
        .build()
}
