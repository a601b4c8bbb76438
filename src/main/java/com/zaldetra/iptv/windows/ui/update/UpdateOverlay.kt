/*
 * Shows a full-screen update screen on a dark gradient, with a card holding a pulsing icon, the
 * version name, optional release notes and an action area. The caller supplies `UpdateManager`,
 * `DesktopUpdateInfo` and the current `UpdateState`. The composable only reads the state and calls
 * the manager: Download and Retry call `startUpdate(info)`, and Install calls
 * `installAndRelaunch(file)`. The caller then passes the next state in, which recomposes and swaps
 * the action area. One infinite transition drives the icon pulse and the indeterminate shimmer. A
 * separate state animation smooths the determinate bar, and all three buttons share
 * `UpdateGradientButton`.
 */
package com.zaldetra.iptv.windows.ui.update

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetra.iptv.windows.update.DesktopUpdateInfo
import com.zaldetra.iptv.windows.update.UpdateManager
import com.zaldetra.iptv.windows.update.UpdateState

// ─────────────────────────────────────────────────────────────────────────────
// UpdateOverlay — Desktop (Windows/Compose Desktop)
// ─────────────────────────────────────────────────────────────────────────────

// ── Color tokens ────────────────────────────────────────────────────────────
private val UPD_Azure    = Color(0xFF147CFC)
private val UPD_Royal    = Color(0xFF5454AC)
private val UPD_Magenta  = Color(0xFF840484)
private val UPD_BgCard   = Color(0xFF0D0D1B)
private val UPD_Border   = Color(0xFF252540)
private val UPD_TextPri  = Color(0xFFE1E1F0)
private val UPD_TextMute = Color(0xFF6A6A90)
/**
 * The alpha byte here is 0x20 out of 0xFF, so this royal tint is mostly transparent and reads as a
 * soft halo rather than a solid fill.
 */
private val UPD_GlowRoyal = Color(0x205454AC)
/**
 * This is the default fill for `UpdateGradientButton`, used by the initial download button; the
 * error and install branches pass their own two-colour red and green brushes instead.
 */
private val UPD_GradBtn   = Brush.horizontalGradient(
    listOf(UPD_Royal, UPD_Azure, UPD_Magenta)
)
/**
 * Fades from near-black at the top to pure black at the bottom behind the centred card.
 */
private val UPD_GradBg = Brush.verticalGradient(
    listOf(Color(0xFF0D0D1A), Color(0xFF060610), Color(0xFF000000))
)

/**
 * `state` is expected to change from outside as the manager reports progress; each new value
 * recomposes this tree. The `when` below picks exactly one action section in priority order:
 * error, downloading, ready to install, otherwise the start button.
 */
@Composable
fun UpdateOverlay(
    manager: UpdateManager,
    info: DesktopUpdateInfo,
    state: UpdateState,
    onDismiss: () -> Unit,
) {
    // Only used to stop the icon pulsing while a download runs, so the header sits still next to
    // the moving progress bar.
    val isDownloading  = state is UpdateState.Downloading
    // This is non-null only for an Error state. If an Error's message were null, this would stay
    // null and the `when` below would fall through to the plain start button.
    val errorMessage   = (state as? UpdateState.Error)?.message
    // Outside Downloading this is 0, so the values read as a percentage from 0 to 100 and the
    // animated fraction settles back at zero.
    val progress       = (state as? UpdateState.Downloading)?.progress ?: 0

    // ── Animations المستمرة ───────────────────────────────────────────────
    val inf = rememberInfiniteTransition(label = "upd_inf")

    // The icon scale swings between 0.9 and 1.1 over 1000 ms each way and reverses. One full
    // grow-and-shrink cycle therefore takes about 2 seconds.
    val iconPulse by inf.animateFloat(
        initialValue  = 0.9f,
        targetValue   = 1.1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(1_000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "icon_pulse",
    )

    // Converts the percentage to a fill fraction, for example 45 becomes 0.45. The 350 ms tween
    // makes the bar glide between progress reports instead of jumping.
    val animProgress by animateFloatAsState(
        targetValue   = progress / 100f,
        animationSpec = tween(350),
        label         = "progress_anim",
    )

    // `shimmerX` runs linearly from 0 to 1 in 1400 ms. With `infiniteRepeatable`'s default restart
    // mode, it snaps back to 0, so the shimmer always sweeps left to right.
    val shimmerX by inf.animateFloat(
        initialValue  = 0f,
        targetValue   = 1f,
        animationSpec = infiniteRepeatable(tween(1_400, easing = LinearEasing)),
        label         = "shimmer",
    )

    // ── Root ──────────────────────────────────────────────────────────────
    Box(
        modifier         = Modifier.fillMaxSize().background(UPD_GradBg),
        contentAlignment = Alignment.Center,
    ) {
        // Royal glow خلف البطاقة
        Box(
            modifier = Modifier
                .size(500.dp)
                .align(Alignment.TopCenter)
                .offset(y = (-80).dp)
                .background(
                    Brush.radialGradient(listOf(UPD_GlowRoyal, Color.Transparent)),
                ),
        )

        // ── البطاقة الرئيسية ──────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth(0.55f)
                .wrapContentHeight()
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(listOf(UPD_BgCard, Color(0xFF090914))))
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(UPD_Royal.copy(alpha = 0.7f), UPD_Border.copy(alpha = 0.3f))),
                    RoundedCornerShape(28.dp),
                )
                .padding(horizontal = 40.dp, vertical = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // ── أيقونة نابضة ──────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .scale(if (!isDownloading) iconPulse else 1f)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(listOf(UPD_Royal.copy(alpha = 0.25f), Color.Transparent)),
                    )
                    .border(
                        2.dp,
                        Brush.sweepGradient(listOf(UPD_Azure, UPD_Magenta, UPD_Royal, UPD_Azure)),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
                content = {
                    Icon(
                        imageVector        = Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier           = Modifier.size(42.dp),
                        tint               = UPD_Azure,
                    )
                },
            )

            Spacer(Modifier.height(26.dp))

            // ── علامة "مطلوب تحديث" ──────────────────────────────────────
            Text(
                text          = "UPDATE REQUIRED",
                color         = UPD_Azure,
                fontSize      = 11.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 3.sp,
            )

            Spacer(Modifier.height(12.dp))

            // ── رقم النسخة ────────────────────────────────────────────────
            Text(
                text       = "Version ${info.versionName}",
                color      = UPD_TextPri,
                fontSize   = 30.sp,
                fontWeight = FontWeight.ExtraBold,
            )

            Spacer(Modifier.height(10.dp))

            Text(
                text      = "A new version is available.\nPlease update to continue using the app.",
                color     = UPD_TextMute,
                fontSize  = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )

            // ── Release Notes ─────────────────────────────────────────────
            if (!info.releaseNotes.isNullOrBlank()) {
                // Notes are shown only when non-null and not blank. The `isNullOrBlank` contract
                // lets the text below use `info.releaseNotes` as a non-null String.
                Spacer(Modifier.height(22.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF0B0B16))
                        .border(1.dp, UPD_Border, RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text      = info.releaseNotes,
                        color     = UPD_TextMute,
                        fontSize  = 13.sp,
                        lineHeight = 20.sp,
                    )
                }
            }

            Spacer(Modifier.height(30.dp))

            // ── خط فاصل ──────────────────────────────────────────────────
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, UPD_Border, Color.Transparent))),
            )

            Spacer(Modifier.height(30.dp))

            // ── منطقة الأزرار / Progress ──────────────────────────────────
            when {
                // ── خطأ ───────────────────────────────────────────────────
                errorMessage != null -> {
                    // Error is checked first, so a failed download never shows a stale progress
                    // bar. The red box shows the manager's message next to a warning icon.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF200909))
                            .border(1.dp, Color(0xFF4A1515), RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        verticalAlignment     = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(Icons.Default.Warning, null, Modifier.size(20.dp), tint = Color(0xFFFF6B6B))
                        Text(errorMessage, color = Color(0xFFFF8888), fontSize = 13.sp, lineHeight = 18.sp)
                    }
                    Spacer(Modifier.height(18.dp))
                    // Retry calls the same `startUpdate(info)` as the initial button; whether a
                    // partial download is reused is up to the manager.
                    UpdateGradientButton(
                        text    = "Retry",
                        onClick = { manager.startUpdate(info) },
                        gradient = Brush.horizontalGradient(listOf(Color(0xFFAA2222), Color(0xFFD32F2F))),
                    )
                }

                // ── جاري التحميل ──────────────────────────────────────────
                state is UpdateState.Downloading -> {
                    // The header row puts the phase label on the left and the large percentage on
                    // the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment     = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Any positive progress counts as "Downloading...". A progress of exactly
                        // 0, such as before the first bytes arrive, shows "Preparing...".
                        Text(
                            text  = if (progress > 0) "Downloading..." else "Preparing...",
                            color = UPD_TextMute,
                            fontSize = 14.sp,
                        )
                        // Only values from 1 to 99 print as a number, for example "42%". A value
                        // of 0, 100 or anything outside that range shows "..." instead.
                        Text(
                            text       = if (progress in 1..99) "$progress%" else "...",
                            color      = UPD_Azure,
                            fontSize   = 26.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }

                    Spacer(Modifier.height(10.dp))

                    // Progress bar مع shimmer
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFF13132A)),
                    ) {
                        // The determinate fill appears only for progress from 1 to 99; otherwise a
                        // shimmer segment 38% of the track wide sweeps across. Its offset is fixed
                        // in dp rather than scaled to the track: at `shimmerX` 0 it is (0 − 0.38)
                        // × 400 = −152 dp, at 0.5 it is 248 dp, and at 1 it is 648 dp. The
                        // parent's clip hides whatever lies outside the track.
                        if (progress in 1..99) {
                            // Determinate
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(animProgress)
                                    .fillMaxHeight()
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(Brush.horizontalGradient(listOf(UPD_Royal, UPD_Azure))),
                            )
                        } else {
                            // Shimmer
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.38f)
                                    .fillMaxHeight()
                                    .offset(x = ((shimmerX * 2f - 0.38f) * 400f).dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(Color.Transparent, UPD_Azure, Color.Transparent),
                                        ),
                                    ),
                            )
                        }
                    }
                }

                // ── جاهز للتثبيت ──────────────────────────────────────────
                state is UpdateState.ReadyToInstall -> {
                    // In this branch `state` is smart-cast to ReadyToInstall, which is what makes
                    // `state.file` available to the install button below.
                    Text("✅  Download complete!", color = Color(0xFF34D399), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(16.dp))
                    // `installAndRelaunch` receives the downloaded file taken from the state, not
                    // from `info`. The green gradient overrides the default button brush.
                    UpdateGradientButton(
                        text     = "Install Now & Restart",
                        onClick  = { manager.installAndRelaunch(state.file) },
                        gradient = Brush.horizontalGradient(listOf(Color(0xFF1B5E20), Color(0xFF388E3C))),
                    )
                }

                // ── زر البداية ────────────────────────────────────────────
                else -> {
                    // This branch covers every state not matched above. It starts the download
                    // with the same `info` that the card displays.
                    UpdateGradientButton(
                        text    = "Download & Install",
                        onClick = { manager.startUpdate(info) },
                    )
                    Spacer(Modifier.height(14.dp))
                    // The muted colour keeps this note visually secondary to the button above it.
                    Text(
                        "The app will restart automatically after installation.",
                        color     = Color(0xFF44445A),
                        fontSize  = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

// ── زر التحديث الرئيسي ────────────────────────────────────────────────────────
@Composable
private fun UpdateGradientButton(
    text: String,
    onClick: () -> Unit,
    gradient: Brush = UPD_GradBtn,
) {
    // The container colour is transparent and the content padding is zero, so the inner Box can
    // paint the gradient edge to edge across the 62 dp button.
    Button(
        onClick    = onClick,
        modifier   = Modifier.fillMaxWidth().height(62.dp),
        shape      = RoundedCornerShape(16.dp),
        colors     = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The gradient is drawn with the same 16 dp rounded shape as the Button's `shape`, so the
        // painted corners line up with the button outline.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(gradient, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // White bold text sits on every gradient passed in, whether the default, the red or
            // the green one.
            Text(
                text          = text,
                color         = Color.White,
                fontSize      = 17.sp,
                fontWeight    = FontWeight.ExtraBold,
                letterSpacing = 1.5.sp,
            )
        }
    }
}
