/*
 * Wraps a LibVLC media player so that decoded video is copied frame by frame into a reusable BGRA
 * byte array, turned into a Compose ImageBitmap and published with playback state through
 * read-only StateFlows. The buffer-format callback records the decoded size and grows the array,
 * the render callback copies each frame out of the native buffer, and the event listener maps VLC
 * events onto PlayerState, position, duration and a display aspect ratio. The pixel fields are
 * shared between the VLC callbacks and a polling coroutine, while the releasing flag makes every
 * callback a no-op once release() has run. The factory and player are created lazily, so initVlc()
 * or the first control call triggers native loading, and release() is meant to be the last call.
 */
package com.zaldetra.iptv.windows.player

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.zaldetra.iptv.windows.config.AppConfig
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback

/**
 * IPlayer implementation using VLCJ + LibVLC.
 */
class VlcjPlayerManager : IPlayer {

    /**
     * Set both by the control methods, right away, and by the VLC listener when events arrive, so
     * a later event can overwrite a value a control method just set.
     */
    private val _state = MutableStateFlow<PlayerState>(PlayerState.Idle)
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /**
     * Zero until notifyMouseActivity() is first called; afterwards it holds wall-clock
     * milliseconds.
     */
    private val _lastMouseActivityMs = MutableStateFlow(0L)
    val lastMouseActivityMs: StateFlow<Long> = _lastMouseActivityMs.asStateFlow()

    /**
     * Null before the first frame and after stop, finish or release.
     */
    private val _currentFrame = MutableStateFlow<ImageBitmap?>(null)
    val currentFrame: StateFlow<ImageBitmap?> = _currentFrame.asStateFlow()

    /**
     * Milliseconds from VLC's timeChanged events; play(), stop and finish reset it to 0.
     */
    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /**
     * Width divided by height of the picture as it should be shown, for example 1.777 for 16:9;
     * null while no ratio is known yet.
     */
    private val _videoDisplayAr = MutableStateFlow<Float?>(null)
    val videoDisplayAr: StateFlow<Float?> = _videoDisplayAr.asStateFlow()

    // Guard: true after release() — prevents VLC callbacks from touching released objects
    @Volatile private var releasing = false

    // Reusable pixel buffer — reallocated when a larger frame is needed
    @Volatile private var pixelBuffer = ByteArray(0)
    /**
     * Decoded frame size from the latest getBufferFormat call; both stay 0 until VLC reports a
     * format, and the aspect coroutine polls them.
     */
    @Volatile private var pixelWidth = 0
    @Volatile private var pixelHeight = 0
    // The running aspect-ratio detection; the next playing event cancels it, so it can't write a
    // stale ratio.
    @Volatile private var aspectJob: Job? = null

    // ------------------------------------------------------------------
    // VLC callbacks
    // ------------------------------------------------------------------

    private val bufferFormatCallback = object : BufferFormatCallback {
        // Asks for one BGRA plane with a pitch of width×4 and height lines, for example 1920×1080
        // giving 8,294,400 bytes. The array only grows, so a smaller stream reuses the larger
        // array.
        override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
            val requiredSize = sourceWidth * sourceHeight * 4
            if (pixelBuffer.size < requiredSize) {
                pixelBuffer = ByteArray(requiredSize)
            }
            pixelWidth = sourceWidth
            pixelHeight = sourceHeight
            return BufferFormat("BGRA", sourceWidth, sourceHeight,
                intArrayOf(sourceWidth * 4),
                intArrayOf(sourceHeight))
        }

        // Frames are copied out of the native buffers in display(), so nothing has to be kept from
        // here.
        override fun allocatedBuffers(buffers: Array<ByteBuffer>) { /* no-op */ }
    }

    private val renderCallback = object : RenderCallback {
        // Runs on a VLC thread for each decoded frame; the frame is copied into pixelBuffer and
        // wrapped as a Skia raster with row bytes w×4, matching the pitch set in getBufferFormat.
        override fun display(mediaPlayer: MediaPlayer, nativeBuffers: Array<ByteBuffer>, bufferFormat: BufferFormat) {
            if (releasing) return
            val w = bufferFormat.width
            val h = bufferFormat.height
            if (w <= 0 || h <= 0) return

            val requiredSize = w * h * 4
            val vlcBuf = nativeBuffers[0]
            val srcRemaining = vlcBuf.remaining()
            // A native buffer shorter than w×h×4 bytes is skipped instead of letting get() throw
            // BufferUnderflowException.
            if (srcRemaining < requiredSize) return

            val buf = pixelBuffer
            vlcBuf.get(buf, 0, requiredSize)
            // get() advanced the buffer's position by the bytes read; rewinding returns it to the
            // start.
            vlcBuf.rewind()

            val info = ImageInfo(
                width = w,
                height = h,
                colorType = ColorType.BGRA_8888,
                alphaType = ColorAlphaType.OPAQUE,
            )
            val image = Image.makeRaster(info, buf, w * 4)
            _currentFrame.value = image.toComposeImageBitmap()
        }
    }

    private val mediaPlayerListener = object : MediaPlayerEventAdapter() {
        // Fires when playback starts or restarts, so each start re-runs aspect-ratio detection
        // from a null ratio.
        override fun playing(mediaPlayer: MediaPlayer) {
            if (releasing) return
            _state.value = PlayerState.Playing

            // Clear any aspect ratio override so the source's own SAR/DAR applies.
            try { mediaPlayer.video().setAspectRatio(null) } catch (_: Throwable) {}
            _videoDisplayAr.value = null

            // Async SAR detection: check track SAR/DAR then fall back to videoDimension().
            // Try up to 15 times × 200ms = 3s. Whichever method gives a corrected AR first wins.
            aspectJob?.cancel()
            // Runs on Dispatchers.Default in the scope that release() cancels.
            aspectJob = scope.launch {
                var bestAr: Float? = null
                // The first check comes 200 ms after the playing event; an iteration with no known
                // frame size still counts toward the 15.
                repeat(15) {
                    if (releasing) return@launch
                    delay(200)
                    if (pixelWidth <= 0 || pixelHeight <= 0) return@repeat

                    // Use a fallback for bestAr if we haven't found one yet
                    if (bestAr == null) bestAr = pixelWidth.toFloat() / pixelHeight

                    // Method 1: SAR from video track
                    val track = runCatching {
                        mediaPlayer.media().info()?.videoTracks()?.firstOrNull()
                    }.getOrNull()
                    if (track != null) {
                        val sarNum = track.sampleAspectRatio()
                        val sarDen = track.sampleAspectRatioBase()
                        // Equal numerator and denominator means square pixels, so the pixel ratio
                        // already holds. Example: 720×576 with SAR 16/15 gives (720×16/15)/576 =
                        // 768/576 ≈ 1.333.
                        if (sarNum > 0 && sarDen > 0 && sarNum != sarDen) {
                            val ar = (pixelWidth.toFloat() * sarNum / sarDen) / pixelHeight
                            println("[BMC-SAR] track SAR found: $sarNum/$sarDen → trackAr=$ar")
                            _videoDisplayAr.value = ar
                            return@launch
                        }
                    }

                    // Method 2: videoDimension, when it differs from the decoded pixel size
                    val dim = runCatching { mediaPlayer.video().videoDimension() }.getOrNull()
                    // Only a size differing from the decoded one counts as a correction; for
                    // example a reported 1024×576 for a 720×576 decode gives 1.777.
                    if (dim != null && dim.width > 0 && dim.height > 0 &&
                        !(dim.width == pixelWidth && dim.height == pixelHeight)) {
                        val ar = dim.width.toFloat() / dim.height
                        println("[BMC-SAR] videoDimension corrected: ${pixelWidth}×${pixelHeight} → ${dim.width}×${dim.height} → ar=$ar")
                        _videoDisplayAr.value = ar
                        return@launch
                    }
                }
                // Loop finished without finding a better AR.
                // Log fallback AR so we know if it's being set
                bestAr?.let { ar ->
                    println("[BMC-SAR] fallback to pixel AR: ${pixelWidth}×${pixelHeight} → ar=$ar")
                    _videoDisplayAr.value = ar
                }
            }
        }
        // Also reached after pause(), which has already set Paused itself.
        override fun paused(mediaPlayer: MediaPlayer) {
            if (releasing) return
            _state.value = PlayerState.Paused
        }
        // runCatching is inline, so the return inside it exits stopped() entirely once released.
        override fun stopped(mediaPlayer: MediaPlayer) {
            runCatching {
                if (releasing) return
                _state.value = PlayerState.Stopped
                _positionMs.value = 0L
                _currentFrame.value = null
                _videoDisplayAr.value = null
            }
        }
        // Same reset as stopped(), reached when the media plays to its end.
        override fun finished(mediaPlayer: MediaPlayer) {
            runCatching {
                if (releasing) return
                _state.value = PlayerState.Stopped
                _positionMs.value = 0L
                _currentFrame.value = null
                _videoDisplayAr.value = null
            }
        }
        // Only a fixed message is kept; VLC's event carries no error detail.
        override fun error(mediaPlayer: MediaPlayer) {
            if (releasing) return
            _state.value = PlayerState.Error("Eroare la redarea stream-ului media")
        }
        override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
            // A paused player stays Paused while it buffers.
            if (releasing || _state.value == PlayerState.Paused) return
            // Any cache level below 100 means Buffering, for example 45.5; exactly 100 switches to
            // Playing.
            _state.value = if (newCache < 100f) PlayerState.Buffering else PlayerState.Playing
        }
        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
            if (releasing) return
            _positionMs.value = newTime
        }
        // VLC may report 0 or -1 for live streams with no known length.
        override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
            if (releasing) return
            _durationMs.value = newLength
        }
    }

    // ------------------------------------------------------------------
    // VLCJ components — lazy so native VLC init is deferred and
    // any UnsatisfiedLinkError thrown is caught, not silently swallowed
    // ------------------------------------------------------------------

    private val factory: MediaPlayerFactory by lazy {
        // Lower-cased so that "Windows 11" matches "win" and "Mac OS X" matches "mac".
        val os = System.getProperty("os.name", "").lowercase()
        val args = mutableListOf("--no-video-title-show", "--quiet", "--no-plugins-cache")
        if (os.contains("win")) {
            // On Windows hardware decoding is turned off and audio goes through the waveout
            // output.
            args += listOf("--avcodec-hw=none", "--aout=waveout")
        } else if (os.contains("mac")) {
            args += "--aout=auhal"
        }
        // An unset property gives an empty path, in which case supported() reports false and this
        // strategy finds no libraries.
        val bundledLibPath = System.getProperty("jna.library.path") ?: ""
        val pluginPath = VlcNativesBootstrap.pluginPathForVlc.orEmpty()
        val bundledStrategy = object : NativeDiscoveryStrategy {
            override fun supported() = bundledLibPath.isNotEmpty()
            override fun discover() = bundledLibPath
            override fun onFound(path: String) = true
            // The plugin path is exported only when non-empty; returning true in both cases lets
            // discovery go on.
            override fun onSetPluginPath(path: String): Boolean {
                if (pluginPath.isNotEmpty()) {
                    System.setProperty("jna.vlc.plugin.path", pluginPath)
                    VlcNativesBootstrap.setPluginPathEnv(pluginPath)
                }
                return true
            }
        }
        MediaPlayerFactory(NativeDiscovery(bundledStrategy), *args.toTypedArray())
    }

    /**
     * The first access also builds the factory, so any native loading error surfaces here; the
     * callback surface is attached and the listener added before any media is played.
     */
    private val player: EmbeddedMediaPlayer by lazy {
        val p = factory.mediaPlayers().newEmbeddedMediaPlayer()
        val surface = factory.videoSurfaces().newVideoSurface(bufferFormatCallback, renderCallback, false)
        p.videoSurface().set(surface)
        p.events().addMediaPlayerEventListener(mediaPlayerListener)
        p
    }

    /**
     * SupervisorJob keeps one failing aspect job from cancelling the scope for the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kept here and reapplied after each play call, so a new stream keeps the chosen volume and
     * mute state.
     */
    @Volatile private var volumePct: Int = 100
    @Volatile private var isMuted = false

    /**
     * Touching player forces both lazy initializers; any Throwable, including
     * UnsatisfiedLinkError, is caught and turned into false. A Kotlin lazy whose initializer threw
     * keeps no value, so a later access runs the initializer again.
     */
    fun initVlc(): Boolean {
        return try {
            player
            println("BMC-VLC: LibVLC initializat cu succes")
            true
        } catch (e: Throwable) {
            println("BMC-VLC: eroare la initializarea LibVLC — ${e::class.simpleName}: ${e.message}")
            // Walk the cause chain (up to 5 levels) to log the underlying errors
            var cause = e.cause
            var depth = 1
            while (cause != null && depth <= 5) {
                println("BMC-VLC:   cause[$depth] ${cause::class.simpleName}: ${cause.message}")
                cause = cause.cause
                depth++
            }
            println("BMC-VLC: asigurati-va ca binarele native sunt in resources/vlc-natives/")
            println("BMC-VLC: jna.library.path = ${System.getProperty("jna.library.path")}")
            false
        }
    }

    fun notifyMouseActivity() {
        _lastMouseActivityMs.value = System.currentTimeMillis()
    }

    /**
     * Buffering is set before VLC reports anything, and position and duration are cleared so the
     * previous stream's values don't linger until the first timeChanged or lengthChanged.
     */
    override fun play(url: String, vod: Boolean) {
        _state.value = PlayerState.Buffering
        _positionMs.value = 0L
        _durationMs.value = 0L
        player.media().play(url, *buildMediaOptions(audioOnly = false, vod = vod))
        player.audio().setVolume(volumePct)
        if (isMuted) player.audio().setMute(true)
    }

    override fun playAudioOnly(url: String) {
        // As in play(), the previous stream's position and duration are cleared.
        _state.value = PlayerState.Buffering
        _positionMs.value = 0L
        _durationMs.value = 0L
        player.media().play(url, *buildMediaOptions(audioOnly = true, vod = false))
        player.audio().setVolume(volumePct)
        if (isMuted) player.audio().setMute(true)
    }

    /**
     * State is set at once rather than waiting for the paused event.
     */
    override fun pause() {
        player.controls().setPause(true)
        _state.value = PlayerState.Paused
    }

    override fun resume() {
        player.controls().setPause(false)
        _state.value = PlayerState.Playing
    }

    override fun stop() {
        // A screen's dispose can still call this after release(), when the window closes; the
        // native player is gone by then.
        if (releasing) return
        player.controls().stop()
        _state.value = PlayerState.Stopped
        _positionMs.value = 0L
    }

    /**
     * positionMs is not changed here; the following timeChanged event updates it.
     */
    override fun seekTo(positionMs: Long) {
        player.controls().setTime(positionMs)
    }

    override fun setVolume(volume: Int) {
        // Clamped to 0..200, for example 250 becomes 200 and -5 becomes 0.
        volumePct = volume.coerceIn(0, 200)
        player.audio().setVolume(volumePct)
    }

    override fun getVolume(): Int = volumePct

    /**
     * The flag flips even when nothing is playing, and play() applies it to the next stream.
     */
    override fun toggleMute() {
        isMuted = !isMuted
        player.audio().setMute(isMuted)
    }

    /**
     * Any failure, including native loading failing on first access, is reported as not playing.
     */
    override fun isPlaying(): Boolean = try { player.status().isPlaying } catch (_: Throwable) { false }

    /**
     * The flag is set first so callbacks already in flight stop touching state; the scope is
     * cancelled, the listener removed, then player and factory released in that order, each in
     * runCatching so one failure doesn't skip the later steps.
     */
    override fun release() {
        if (releasing) return
        releasing = true

        scope.cancel()
        runCatching { player.events().removeMediaPlayerEventListener(mediaPlayerListener) }
        runCatching { player.controls().stop() }
        runCatching { player.release() }
        runCatching { factory.release() }
        // Flows are reset after the listener is gone, so no late event can overwrite these values.
        _currentFrame.value = null
        _videoDisplayAr.value = null
        _positionMs.value = 0L
        _durationMs.value = 0L
        _state.value = PlayerState.Idle
    }

    /**
     * Options begin with a colon, which makes VLC apply them to this media only; the caching
     * values are in milliseconds, with VOD and live streams given different settings.
     */
    private fun buildMediaOptions(audioOnly: Boolean, vod: Boolean): Array<String> {
        val opts = mutableListOf<String>()
        
        if (vod) {
            opts.add(":file-caching=1500")
            opts.add(":network-caching=3000")
        } else {
            opts.add(":network-caching=2000")
            opts.add(":live-caching=1500")
            opts.add(":clock-jitter=0")
            opts.add(":clock-synchro=0")
        }

        opts.add(":http-user-agent=${AppConfig.USER_AGENT}")
        opts.add(":http-reconnect=true")
        opts.add(":no-sub-autodetect-file")           // don't auto-load subtitle files
        // Audio-only playback turns off video output, so the render callback gets no frames.
        if (audioOnly) opts.add(":no-video")
        
        // No aspect-ratio option here — SAR is detected asynchronously after playback starts
        // in the mediaPlayerListener.playing() callback.
        
        return opts.toTypedArray()
    }

    /**
     * Idle is the start state and the state after release(); Error carries a message for display.
     */
    sealed class PlayerState {
        data object Idle : PlayerState()
        data object Buffering : PlayerState()
        data object Playing : PlayerState()
        data object Paused : PlayerState()
        data object Stopped : PlayerState()
        data class Error(val message: String) : PlayerState()
    }
}
