/*
 * Shows a profile picker that fades in with a logo, a heading, a horizontal row of avatar cards
 * and an edit toggle, plus dialogs for creating, editing and deleting profiles.
 * ProfileSelectScreen holds all UI state; the profile list sits in one MutableState that reload
 * fills from background work and that the create, update and delete helpers are handed, so each
 * write recomposes the row. A tap on a card outside edit mode records the choice through
 * ProfileManager and passes the profile to the caller; in edit mode the same tap opens the edit
 * dialog. Colour tokens defined as getters re-read AppColors on every access, while MUTED, SUCCESS
 * and ERROR_RED are fixed values.
 */
package com.zaldetra.iptv.windows.ui.profiles

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─── Avatar options ───────────────────────────────────────────────────────────

internal val AVATAR_EMOJIS = listOf("😊", "🎬", "🎮", "🎵", "⭐", "🎯", "🌟", "🎭", "🍿", "😎")
/**
 * Kept as Long literals because 0xFF-prefixed ARGB values exceed Int's positive range; ProfileCard
 * narrows them with toInt(), which keeps the low 32 bits, so the alpha byte survives as the sign
 * bit. Index 0 of this list and of AVATAR_EMOJIS are the create dialog's defaults.
 */
internal val AVATAR_COLORS  = listOf(
    0xFF1565C0, 0xFFB71C1C, 0xFF1B5E20, 0xFF4A148C,
    0xFFE65100, 0xFF00695C, 0xFF880E4F, 0xFF33691E,
    0xFF006064, 0xFF4E342E
)

/* ── Tokens ──────────────────────────────────────────────────────────────── */
internal val MUTED      = Color(0xFF9E9EBA)
/**
 * Unlike the getter tokens below, these three are built once and do not follow theme changes.
 */
internal val SUCCESS    = Color(0xFF4CAF50)
internal val ERROR_RED  = Color(0xFFD32F2F)

// ── Tokeni culori (urmează tema activă) ──────────────────────────────────────
internal val BG_TOP    get() = AppColors.pageBgStart
internal val BG_MID    get() = AppColors.pageBgMid
internal val BG_BOTTOM get() = AppColors.pageBgEnd
internal val ACCENT     get() = AppColors.accentMid
internal val FOCUS_CLR  get() = AppColors.accentLight
internal val CARD_BG   get() = AppColors.bgCard
internal val SURF_BG    get() = AppColors.bgElevated
/**
 * Builds a new Color on each read, using the current accent at 30 percent alpha; it is the add
 * tile's background.
 */
internal val SURF_SEL   get() = AppColors.accentMid.copy(alpha = 0.30f)

// ─── Main Screen ──────────────────────────────────────────────────────────────

@Composable
fun ProfileSelectScreen(
    manager: ProfileManager,
    onProfileSelected: (ProfileEntity) -> Unit
) {
    // Coroutines launched from the dialog callbacks run in this scope, so they are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as the holder rather than a delegate because reload and the save helpers need the
    // MutableState itself to write into; the next line is the read-only view used for drawing.
    val profilesState = remember { mutableStateOf<List<ProfileEntity>>(emptyList()) }
    val profiles by profilesState
    // Read from the manager only on first composition; afterwards it changes only when a card is
    // selected here.
    var activeId by remember { mutableStateOf<String?>(manager.getActiveProfileId()) }
    var isEditing by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<ProfileEntity?>(null) }
    var editTarget by remember { mutableStateOf<ProfileEntity?>(null) }
    // Starts false so the first frame is fully transparent and the flip in the effect below drives
    // the fade.
    var screenVisible by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the screen enters composition; reload is called
    // only after the IO block returns, so the load already sees the main profile.
    LaunchedEffect(Unit) {
        // With no profiles yet, the main one is created first, so the list is never left empty.
        withContext(Dispatchers.IO) { ensureMainProfile(manager) }
        // Returns at once; the list arrives later through profilesState, and until then the
        // spinner is shown.
        reload(scope, manager, profilesState)
    }

    // Trigger animație intrare
    LaunchedEffect(Unit) { screenVisible = true }

    // Animates from 0 to 1 over 400 ms once screenVisible turns true.
    val screenAlpha by animateFloatAsState(
        targetValue = if (screenVisible) 1f else 0f,
        animationSpec = tween(400),
        label = "screen_alpha"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(screenAlpha)
            .background(Brush.verticalGradient(listOf(BG_TOP, BG_MID, BG_BOTTOM))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // ── Logo ──────────────────────────────────────────────────────────
            val logoBitmap = remember {
                // Runs once per composition thanks to remember; logo.png must be on the classpath
                // and a context class loader must be set, otherwise a !! throws during the first
                // composition.
                val stream = Thread.currentThread().contextClassLoader!!
                    .getResourceAsStream("logo.png")!!
                // use closes the stream after decoding, even if loadImageBitmap throws.
                stream.use { loadImageBitmap(it) }
            }
            Image(
                bitmap = logoBitmap,
                contentDescription = null,
                modifier = Modifier
                    .height(44.dp)
                    .alpha(0.85f),
                filterQuality = FilterQuality.High
            )

            Spacer(Modifier.height(32.dp))

            // ── Heading ───────────────────────────────────────────────────────
            Text(
                text = if (isEditing) "Gestionează profilurile" else "Cine urmărește?",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 1.sp
            )

            Spacer(Modifier.height(48.dp))

            // ── Profile row ───────────────────────────────────────────────────
            if (profiles.isNotEmpty()) {
                // An empty list shows the spinner instead; that covers both the time before the
                // first load and a load that returns nothing.
                ProfileRow(
                    profiles = profiles,
                    activeProfileId = activeId,
                    isEditing = isEditing,
                    canAdd = profiles.size < ProfileManager.MAX_PROFILES,
                    onSelect = { profile ->
                        if (isEditing) editTarget = profile
                        else {
                            // The manager is updated before activeId and the callback, so the
                            // choice is stored even if the caller navigates away at once.
                            manager.selectProfile(profile)
                            activeId = profile.id
                            onProfileSelected(profile)
                        }
                    },
                    onDelete = { profile -> deleteTarget = profile },
                    onAdd = { showCreate = true }
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    color = ACCENT
                )
            }

            Spacer(Modifier.height(48.dp))

            // ── Edit / Done toggle ────────────────────────────────────────────
            val editInteraction = remember { MutableInteractionSource() }
            // Hover only changes the toggle's text colour.
            val editHovered by editInteraction.collectIsHoveredAsState()

            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .hoverable(editInteraction)
                    .clickable { isEditing = !isEditing }
                    .padding(horizontal = 24.dp, vertical = 10.dp)
            ) {
                Text(
                    text = if (isEditing) "Gata" else "Editare profiluri",
                    color = if (editHovered) Color.White else MUTED,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

        }

        // ── Dialogs ───────────────────────────────────────────────────────────
        if (showCreate) {
            // Opened with default arguments, so the empty name makes the dialog treat itself as a
            // create form.
            ProfileCreateDialog(
                onDismiss = { showCreate = false },
                onCreate = { name, emoji, color ->
                    scope.launch {
                        // The dialog is closed right after launching, without waiting; the save
                        // and reload continue in scope.
                        createProfileAndReload(manager, name, emoji, color, scope, profilesState)
                    }
                    showCreate = false
                }
            )
        }

        // Set by a card's delete badge; clearing it on confirm or dismiss removes the dialog.
        deleteTarget?.let { profile ->
            ProfileDeleteDialog(
                profile = profile,
                onConfirm = {
                    scope.launch {
                        // Uses the profile captured by let, so clearing deleteTarget afterwards
                        // does not change what is deleted.
                        deleteProfileAndReload(manager, profile, scope, profilesState)
                    }
                    deleteTarget = null
                },
                onDismiss = { deleteTarget = null }
            )
        }

        // Pre-filled with the profile's values; the dialog infers edit mode from a non-empty name,
        // so a profile whose displayName is empty opens as a create form.
        editTarget?.let { profile ->
            ProfileCreateDialog(
                name = profile.displayName,
                emoji = profile.avatarEmoji,
                color = profile.avatarColor,
                onDismiss = { editTarget = null },
                onCreate = { name, emoji, color ->
                    scope.launch {
                        // The original profile is passed alongside the new values, together with
                        // the shared state holder.
                        updateProfileAndReload(manager, profile, name, emoji, color, scope, profilesState)
                    }
                    editTarget = null
                }
            )
        }
    }
}

// ─── Profile Row ──────────────────────────────────────────────────────────────

@Composable
private fun ProfileRow(
    profiles: List<ProfileEntity>,
    activeProfileId: String?,
    isEditing: Boolean,
    canAdd: Boolean,
    onSelect: (ProfileEntity) -> Unit,
    onDelete: (ProfileEntity) -> Unit,
    onAdd: () -> Unit
) {
    // A lazy row with 24 dp gaps and 48 dp side padding; the add tile is its last item when shown.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
        contentPadding = PaddingValues(horizontal = 48.dp)
    ) {
        // The key lambda extracts each profile's id, so per-item state such as hover animations
        // follows a profile when the list is reloaded or reordered.
        items(
            profiles.size,
            key = ProfileItemKey({ _, p -> (p as ProfileEntity).id }, profiles),
            contentType = ProfileItemContentType(profiles)
        ) { i ->
            ProfileListItem(profiles, activeProfileId.orEmpty(), isEditing, onSelect, onDelete, i)
        }
        // Appended after all profiles, so it always sits at the end of the row.
        if (canAdd) {
            item {
                AddProfileItem(onAdd)
            }
        }
    }
}

// ─── Profile Card ─────────────────────────────────────────────────────────────

@Composable
internal fun ProfileCard(
    entity: ProfileEntity,
    isActive: Boolean,
    isEditing: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Each card tracks its own hover, which drives the 1.08 scale over 150 ms, the border and the
    // name style.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        targetValue = if (isHovered) 1.08f else 1.0f,
        animationSpec = tween(150),
        label = "card_scale"
    )

    // Hover takes precedence over active, so hovering the active card shows the focus colour
    // instead of green.
    val borderColor = when {
        isHovered -> FOCUS_CLR
        isActive  -> SUCCESS
        else       -> Color.Transparent
    }
    // Active cards keep a 3 dp border even when not hovered; other cards have none.
    val borderWidth = if (isHovered || isActive) 3.dp else 0.dp

    Column(
        modifier = Modifier
            .scale(scale)
            .hoverable(interactionSource)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // ── Square avatar box ─────────────────────────────────────────────
        Box(contentAlignment = Alignment.TopEnd) {
            // The border is drawn after clip and background so it sits on top with the same 8 dp
            // corners.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(entity.avatarColor.toInt()))
                    .border(
                        width = borderWidth,
                        color = borderColor,
                        shape = RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(text = entity.avatarEmoji, fontSize = 48.sp)
            }

            // Active indicator — green check top-left
            if (isActive && !isEditing) {
                // Hidden in edit mode so it does not crowd the edit controls; the negative offset
                // pushes it past the avatar's corner.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = (-8).dp, y = (-8).dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(SUCCESS),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Activ",
                        tint = Color.White,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }

            // Delete button (edit mode, top-right)
            if (isEditing && !entity.isMain) {
                // The main profile never gets this badge, so it cannot be deleted from this
                // screen; the badge has its own clickable for the delete action.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = (-8).dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(ERROR_RED)
                        .clickable(onClick = onDelete),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Sterge",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            // Edit icon (edit mode)
            if (isEditing) {
                // Size comes before offset, and y = 96 dp moves the badge near the bottom of the
                // 120 dp avatar; it has no click handler, so a tap on it reaches the card's own
                // click, which opens the editor in edit mode.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .offset(x = (-4).dp, y = 96.dp)
                        .clip(CircleShape)
                        .background(SURF_BG),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Edit,
                        contentDescription = "Editeaza",
                        tint = MUTED,
                        modifier = Modifier.size(13.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Name + status below ───────────────────────────────────────────
        Text(
            text = entity.displayName,
            color = if (isHovered || isActive) Color.White else MUTED,
            fontSize = 14.sp,
            fontWeight = if (isHovered || isActive) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 120.dp)
        )
        // Unlike the check badge, this label also appears in edit mode.
        if (isActive) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Activ",
                color = SUCCESS,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

// ─── Add Profile Card ─────────────────────────────────────────────────────────

@Composable
internal fun AddProfileCard(onClick: () -> Unit) {
    // Uses the same hover-to-scale behaviour as ProfileCard, so both tile types grow alike.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        targetValue = if (isHovered) 1.08f else 1.0f,
        animationSpec = tween(150),
        label = "add_scale"
    )

    Column(
        modifier = Modifier
            .scale(scale)
            .hoverable(interactionSource)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The border grows from 1 dp to 3 dp and switches to the focus colour on hover.
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(SURF_SEL)
                .border(
                    width = if (isHovered) 3.dp else 1.dp,
                    color = if (isHovered) FOCUS_CLR else MUTED.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = "Adauga profil",
                tint = if (isHovered) Color.White else MUTED,
                modifier = Modifier.size(48.dp)
            )
        }

        Spacer(Modifier.height(12.dp))

        Text(
            text = "Adaugă profil",
            color = if (isHovered) Color.White else MUTED,
            fontSize = 14.sp,
            fontWeight = if (isHovered) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

// ─── Create / Edit Profile Dialog ─────────────────────────────────────────────

@Composable
private fun ProfileCreateDialog(
    name: String = "",
    emoji: String = AVATAR_EMOJIS[0],
    color: Long = AVATAR_COLORS[0],
    onDismiss: () -> Unit,
    onCreate: (String, String, Long) -> Unit
) {
    // Edit mode is inferred from the initial name alone; the edit path passes the stored name, and
    // the create path uses the empty default.
    val isEditing = name.isNotEmpty()
    // remember has no keys, so these hold the values from when the dialog opened; the dialog
    // leaves composition when closed, so reopening it starts from fresh arguments.
    val profileName   = remember { mutableStateOf(name) }
    val selectedEmoji = remember { mutableStateOf(emoji) }
    val selectedColor = remember { mutableStateOf(color) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .width(520.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = CARD_BG),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The call's result is invoked with the Card's content receiver, this, so the form is
            // laid out inside the Card.
            ProfileCreateDialogContent(isEditing, selectedColor, selectedEmoji, profileName, onDismiss, onCreate)(this)
        }
    }
}

// ─── Delete Confirmation Dialog ───────────────────────────────────────────────

@Composable
private fun ProfileDeleteDialog(
    profile: ProfileEntity,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissing through the window only calls onDismiss; a deletion happens only through
    // onConfirm.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .width(400.dp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = CARD_BG),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The callbacks are passed in the order onDismiss, onConfirm, which differs from this
            // function's parameter order.
            ProfileDeleteDialogContent(profile, onDismiss, onConfirm)
        }
    }
}

/** Loads the profile list off the UI thread and publishes it to the screen state. */
internal fun reload(scope: CoroutineScope, manager: ProfileManager, profilesState: MutableState<List<ProfileEntity>>) {
    // The loading runs on the IO dispatcher and the assignment happens back in the caller's scope;
    // if that scope is cancelled first, the state is left unchanged. Overlapping calls each set
    // the value, so the one that finishes last wins.
    scope.launch {
        profilesState.value = withContext(Dispatchers.IO) { loadProfiles(manager) }
    }
}
