/*
 * Syncs a user's profiles, favorites and playback progress between the local SQL database and a
 * remote sync service, and remembers the last synced payload hash in Java Preferences. A pull
 * fetches a JSON payload and parses it. It then merges profiles first, then favorites and
 * progress, row by row against local tables, and returns a SHA-256 hex hash of the raw JSON. A
 * push reads all profiles plus each profile's favorites and progress into one payload, serializes
 * it and sends it with the device identifiers. Local tables store times in seconds while payloads
 * carry milliseconds, so every crossing multiplies or divides by 1000.
 */
package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.local.AppDatabase
import com.zaldetra.iptv.windows.data.model.SyncFavorite
import com.zaldetra.iptv.windows.data.model.SyncMetaData
import com.zaldetra.iptv.windows.data.model.SyncPayload
import com.zaldetra.iptv.windows.data.model.SyncProfile
import com.zaldetra.iptv.windows.data.model.SyncProgress
import com.zaldetra.iptv.windows.data.model.deserializeSyncPayload
import com.zaldetra.iptv.windows.data.model.serializeSyncPayload
import com.zaldetra.iptv.windows.device.DeviceFingerprint
import com.zaldetra.iptv.windows.network.SyncApiService
import java.security.MessageDigest
import java.sql.Connection
import java.util.prefs.Preferences

/**
 * SyncRepository — sincronización con la nube de perfiles, favoritos y progreso.
 *
 * Migración v3: borrar los hashes de sincronización guardados para forzar re-pull.
 */
class SyncRepository(
    private val credentialsManager: CredentialsManager,
    private val syncApiService:     SyncApiService
) {
    /**
     * Created on first use; the node path includes the active flavor id, so each flavor keeps its
     * own hashes, timestamps and migration flag.
     */
    private val syncPrefs: Preferences by lazy {
        Preferences.userRoot()
            .node("com/zaldetra/iptv/windows/${ActiveFlavor.flavorId}/sync")
    }

    /**
     * Getters, not stored values: each call reads DeviceFingerprint again, and both identifiers go
     * with every sync service request.
     */
    private val dc: String get() = DeviceFingerprint.deviceCode
    private val aid: String get() = DeviceFingerprint.shortId

    // ── Comprobar si el usuario tiene datos en la nube ────────────────
    suspend fun checkHasCloudData(username: String): SyncMetaData? =
        syncApiService.getMeta(dc, aid, username)

    // ── Borrar perfil del cloud ───────────────────────────────────────
    suspend fun deleteProfileFromCloud(profileDataKey: String, username: String) {
        // Any exception from the service stops here, so callers cannot tell whether the cloud copy
        // was removed.
        try {
            syncApiService.deleteProfile(dc, aid, username, profileDataKey)
        } catch (e: Exception) {
            // Los fallos al borrar en la nube se ignoran
        }
    }

    // ── PULL ──────────────────────────────────────────────────────────
    suspend fun pullFromCloud(username: String): String? {
        // A null reply means no payload and ends the pull with null before anything local changes.
        val payloadJson = syncApiService.pull(dc, aid, username)
        System.err.println("[BMC-REPO] pull payloadJson=${if (payloadJson != null) "OK len=${payloadJson.length}" else "NULL"}")
        if (payloadJson == null) return null

        // Parse failures are logged and also return null, so a malformed payload leaves the
        // database untouched.
        val payload = try {
            deserializeSyncPayload(payloadJson)
        } catch (e: Exception) {
            System.err.println("[BMC-REPO] deserializeSyncPayload FAILED: $e")
            return null
        }

        System.err.println("[BMC-REPO] payload: profiles=${payload.profiles.size} favs=${payload.favorites.size} progress=${payload.progress.size}")

        // Profiles go in before favorites and progress; an empty profile list skips this step,
        // while empty favorite or progress lists just make their merge loops run zero times.
        if (payload.profiles.isNotEmpty()) {
            mergeProfilesFromCloud(username, payload.profiles)
        }
        mergeFavoritesFromCloud(username, payload.favorites)
        mergeProgressFromCloud(username, payload.progress)

        // The hash is taken over the raw JSON text, not the parsed payload, so any difference in
        // the reply, even whitespace, gives a different hash; it is returned only after every
        // merge finished without throwing.
        val hash = payloadJson.computeHash()
        System.err.println("[BMC-REPO] computed hash=$hash")
        return hash
    }

    // ── PUSH ──────────────────────────────────────────────────────────
    suspend fun pushToCloud(username: String): String? {
        // Builds from the database on each call; the returned string is whatever the push service
        // returns and is not read here.
        val payload     = buildLocalPayload(username)
        val payloadJson = serializeSyncPayload(payload)
        return syncApiService.push(
            dc,
            aid,
            username,
            DeviceFingerprint.model,
            payloadJson
        )
    }

    // ── MERGE FAVORITOS ───────────────────────────────────────────────
    private fun mergeFavoritesFromCloud(username: String, cloudFavs: List<SyncFavorite>) {
        // Each cloud favorite is checked against the local row with the same profile key, media id
        // and mapped type: deletions apply only when not older than the local add, unknown items
        // are inserted, and known items can only be revived.
        val conn = AppDatabase.connection
        for (cf in cloudFavs) {
            val profileKey      = cf.profileDataKey
            val localType       = cloudTypeToLocal(cf.mediaType)
            // Returns added_at in milliseconds whether or not the local row is already deleted, so
            // null strictly means no row exists.
            val localAddedAtMs  = getLocalFavoriteAddedAt(conn, profileKey, cf.mediaId, localType)

            if (cf.deletedAt != null) {
                // Compared in milliseconds: a local add at 1_000 s becomes 1_000_000 ms, so a
                // cloud deletion at 999_999 ms is ignored and one at 1_000_000 ms or later marks
                // the row deleted; rows already deleted keep their earlier deleted_at.
                if (localAddedAtMs != null && cf.deletedAt >= localAddedAtMs) {
                    conn.prepareStatement("""
                        UPDATE favorites SET deleted_at=? 
                        WHERE username=? AND stream_id=? AND type=? AND deleted_at IS NULL
                    """.trimIndent()).use { ps ->
                        ps.setLong(1, cf.deletedAt / 1000L)
                        ps.setString(2, profileKey)
                        ps.setString(3, cf.mediaId)
                        ps.setString(4, localType)
                        ps.executeUpdate()
                    }
                }
            } else if (localAddedAtMs == null) {
                conn.prepareStatement("""
                    INSERT INTO favorites(username, stream_id, name, stream_url, icon_url, type, added_at, deleted_at)
                    VALUES(?, ?, ?, ?, ?, ?, ?, NULL)
                """.trimIndent()).use { ps ->
                    ps.setString(1, profileKey)
                    ps.setString(2, cf.mediaId)
                    ps.setString(3, cf.name)
                    // No payload field is mapped to stream_url here, so an inserted favorite
                    // stores it as null.
                    ps.setString(4, null)
                    ps.setString(5, cf.posterUrl)
                    ps.setString(6, localType)
                    // Milliseconds to seconds by integer division: 1_234_567 ms is stored as 1_234
                    // s, dropping the remainder.
                    ps.setLong(7, cf.createdAt / 1000L)
                    ps.executeUpdate()
                }
            } else {
                // Only a locally deleted row is revived, and only by a cloud add newer than the
                // local deletion. An active local row keeps its own name and poster.
                conn.prepareStatement("""
                    UPDATE favorites SET deleted_at=NULL, name=?, icon_url=?
                    WHERE username=? AND stream_id=? AND type=? AND deleted_at IS NOT NULL AND deleted_at < ?
                """.trimIndent()).use { ps ->
                    ps.setString(1, cf.name)
                    ps.setString(2, cf.posterUrl)
                    ps.setString(3, profileKey)
                    ps.setString(4, cf.mediaId)
                    ps.setString(5, localType)
                    // createdAt is cut to seconds before the strict comparison, so a cloud add in
                    // the same second as the local deletion does not revive the row.
                    ps.setLong(6, cf.createdAt / 1000L)
                    ps.executeUpdate()
                }
            }
        }
    }

    // ── MERGE PROGRESO ────────────────────────────────────────────────
    private fun mergeProgressFromCloud(username: String, cloudProgress: List<SyncProgress>) {
        val conn = AppDatabase.connection
        for (cp in cloudProgress) {
            val profileKey     = cp.profileDataKey
            // A series entry with a non-empty parentId is stored as an episode; other types go
            // through the live/livetv mapping, so a series entry without parentId stays series.
            val localType      = when {
                cp.mediaType == "series" && cp.parentId.isNotEmpty() -> "episode"
                else                                                   -> cloudTypeToLocal(cp.mediaType)
            }
            val localPosAndTs  = getLocalProgress(conn, profileKey, cp.mediaId, localType)

            // Last write wins by timestamp: a cloud entry older than the local updated_at is
            // skipped, while an equal or newer one overwrites; with no local row the entry is
            // always written.
            if (localPosAndTs != null && cp.lastWatched < localPosAndTs.second) continue

            // Before an episode row is written, any series row for the same profile and stream id
            // is removed, so the id is not kept under both types.
            if (localType == "episode") {
                conn.prepareStatement(
                    "DELETE FROM playback_progress WHERE username=? AND stream_id=? AND type='series'"
                ).use { ps ->
                    ps.setString(1, profileKey)
                    ps.setString(2, cp.mediaId)
                    ps.executeUpdate()
                }
            }

            // SQLite's INSERT OR REPLACE deletes a row that conflicts on a unique constraint
            // before inserting, so position, duration and time all come from the cloud entry.
            conn.prepareStatement("""
                INSERT OR REPLACE INTO playback_progress
                (username, stream_id, type, position_ms, duration_ms, updated_at)
                VALUES(?, ?, ?, ?, ?, ?)
            """.trimIndent()).use { ps ->
                ps.setString(1, profileKey)
                ps.setString(2, cp.mediaId)
                ps.setString(3, localType)
                ps.setLong(4, cp.positionMs)
                ps.setLong(5, cp.durationMs)
                // lastWatched in milliseconds is stored as whole seconds, matching
                // getLocalProgress, which multiplies back by 1000.
                ps.setLong(6, cp.lastWatched / 1000L)
                ps.executeUpdate()
            }
        }
    }

    // ── HELPERS MERGE ─────────────────────────────────────────────────
    private fun getLocalFavoriteAddedAt(
        conn: Connection, username: String, streamId: String, type: String
    ): Long? = conn.prepareStatement(
        "SELECT added_at FROM favorites WHERE username=? AND stream_id=? AND type=?"
    ).use { ps ->
        ps.setString(1, username)
        ps.setString(2, streamId)
        ps.setString(3, type)
        // Only the first matching row is read; added_at in seconds is returned in milliseconds.
        ps.executeQuery().use { rs -> if (rs.next()) rs.getLong("added_at") * 1000L else null }
    }

    /**
     * Returns the position paired with updated_at converted from seconds to milliseconds, or null
     * when no row exists; the progress merge uses only the second value.
     */
    private fun getLocalProgress(
        conn: Connection, username: String, streamId: String, type: String
    ): Pair<Long, Long>? = conn.prepareStatement(
        "SELECT position_ms, updated_at FROM playback_progress WHERE username=? AND stream_id=? AND type=?"
    ).use { ps ->
        ps.setString(1, username)
        ps.setString(2, streamId)
        ps.setString(3, type)
        ps.executeQuery().use { rs ->
            if (rs.next()) rs.getLong("position_ms") to (rs.getLong("updated_at") * 1000L)
            else null
        }
    }

    // ── Construir payload local ───────────────────────────────────────
    private fun buildLocalPayload(username: String): SyncPayload {
        // Collects every profile key of the account in sort order, then for each key reads all
        // favorites, deleted ones included, and progress rows, before adding the full profile
        // list.
        val conn = AppDatabase.connection

        val profileKeys = mutableListOf<String>()
        conn.prepareStatement(
            "SELECT profile_data_key FROM profiles WHERE account_username=? ORDER BY sort_order ASC"
        ).use { ps ->
            ps.setString(1, username)
            ps.executeQuery().use { rs -> while (rs.next()) profileKeys.add(rs.getString("profile_data_key")) }
        }
        // Without profile rows the account username itself is the only key, matching the default
        // profile that buildLocalProfiles creates in that case.
        if (profileKeys.isEmpty()) profileKeys.add(username)

        val favorites = mutableListOf<SyncFavorite>()
        val progress  = mutableListOf<SyncProgress>()

        for (profileKey in profileKeys) {
            conn.prepareStatement("""
                SELECT stream_id, name, icon_url, type, added_at, deleted_at 
                FROM favorites WHERE username=? ORDER BY added_at DESC
            """.trimIndent()).use { ps ->
                ps.setString(1, profileKey)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Deleted favorites are sent too: a deleted_at of NULL or 0 becomes a null
                        // deletedAt, any other value is turned into milliseconds, so 1_500 s gives
                        // 1_500_000 ms.
                        favorites.add(SyncFavorite(
                            profileDataKey = profileKey,
                            mediaId        = rs.getString("stream_id"),
                            mediaType      = localTypeToCloud(rs.getString("type")),
                            name           = rs.getString("name"),
                            posterUrl      = rs.getString("icon_url"),
                            createdAt      = rs.getLong("added_at") * 1000L,
                            deletedAt      = rs.getLong("deleted_at").let { if (rs.wasNull() || it == 0L) null else it * 1000L }
                        ))
                    }
                }
            }

            // Rows with duration_ms of 0 or less are left out of the payload.
            conn.prepareStatement("""
                SELECT stream_id, type, position_ms, duration_ms, updated_at
                FROM playback_progress WHERE username=? AND duration_ms > 0 ORDER BY updated_at DESC
            """.trimIndent()).use { ps ->
                ps.setString(1, profileKey)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        val pos  = rs.getLong("position_ms")
                        val dur  = rs.getLong("duration_ms")
                        // "episode" goes up under its own type, which a pull keeps as "episode"
                        // (there is no series id here to send as parentId).
                        val type = localTypeToCloud(rs.getString("type"))
                        // progressPercent is a 0..1 fraction, not a percent: 30_000 ms of 120_000
                        // ms gives 0.25, and a position past the end is clamped to 1.
                        progress.add(SyncProgress(
                            profileDataKey = profileKey,
                            mediaId        = rs.getString("stream_id"),
                            mediaType      = type,
                            positionMs     = pos,
                            durationMs     = dur,
                            progressPercent = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f,
                            lastWatched    = rs.getLong("updated_at") * 1000L,
                            parentId       = ""
                        ))
                    }
                }
            }
        }

        val profiles = buildLocalProfiles(username)
        return SyncPayload(profiles, favorites, progress)
    }

    // ── MERGE PERFILES ────────────────────────────────────────────────
    private fun mergeProfilesFromCloud(username: String, cloudProfiles: List<SyncProfile>) {
        val conn = AppDatabase.connection
        for (cp in cloudProfiles) {
            // A profile counts as main when its data key equals the account username or the cloud
            // marks it so; this flag is written only on insert.
            val isMain = cp.profileDataKey == username || cp.isMain
            // Existence is checked by profile id alone, regardless of which account the row
            // belongs to.
            val exists = conn.prepareStatement("SELECT COUNT(*) FROM profiles WHERE id=?").use { ps ->
                ps.setString(1, cp.id)
                ps.executeQuery().use { rs -> rs.next() && rs.getInt(1) > 0 }
            }
            // SQLite's INSERT OR IGNORE adds nothing when another unique constraint already
            // matches, leaving the local row as it was.
            if (!exists) {
                conn.prepareStatement("""
                    INSERT OR IGNORE INTO profiles
                    (id, account_username, display_name, profile_data_key, avatar_emoji, avatar_color, is_main, sort_order, created_at)
                    VALUES(?,?,?,?,?,?,?,?,?)
                """.trimIndent()).use { ps ->
                    ps.setString(1, cp.id)
                    ps.setString(2, username)
                    ps.setString(3, cp.displayName)
                    ps.setString(4, cp.profileDataKey)
                    ps.setString(5, cp.avatarEmoji)
                    ps.setLong(6, cp.avatarColor)
                    ps.setInt(7, if (isMain) 1 else 0)
                    ps.setInt(8, cp.sortOrder)
                    // createdAt is stored unchanged, unlike favorite and progress times, which are
                    // divided by 1000.
                    ps.setLong(9, cp.createdAt)
                    ps.executeUpdate()
                }
            } else {
                // An existing profile takes only the cloud's name, avatar and sort order; its data
                // key, main flag and account stay local.
                conn.prepareStatement("""
                    UPDATE profiles SET display_name=?, avatar_emoji=?, avatar_color=?, sort_order=?
                    WHERE id=?
                """.trimIndent()).use { ps ->
                    ps.setString(1, cp.displayName)
                    ps.setString(2, cp.avatarEmoji)
                    ps.setLong(3, cp.avatarColor)
                    ps.setInt(4, cp.sortOrder)
                    ps.setString(5, cp.id)
                    ps.executeUpdate()
                }
            }
        }
    }

    /**
     * Reads the account's profiles in sort order; a null avatar emoji falls back to a default
     * emoji.
     */
    private fun buildLocalProfiles(username: String): List<SyncProfile> {
        val conn = AppDatabase.connection
        val profiles = mutableListOf<SyncProfile>()
        conn.prepareStatement("""
            SELECT id, display_name, profile_data_key, avatar_emoji, avatar_color, is_main, sort_order, created_at
            FROM profiles WHERE account_username=? ORDER BY sort_order ASC
        """.trimIndent()).use { ps ->
            ps.setString(1, username)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    profiles.add(SyncProfile(
                        id             = rs.getString("id"),
                        displayName    = rs.getString("display_name"),
                        profileDataKey = rs.getString("profile_data_key"),
                        avatarEmoji    = rs.getString("avatar_emoji") ?: "👤",
                        avatarColor    = rs.getLong("avatar_color"),
                        isMain         = rs.getInt("is_main") == 1,
                        sortOrder      = rs.getInt("sort_order"),
                        createdAt      = rs.getLong("created_at")
                    ))
                }
            }
        }
        // With no profile rows a single main profile is made up whose id and data key are the
        // username, so a push always carries at least one profile; its createdAt is the current
        // time on each call.
        if (profiles.isEmpty()) {
            profiles.add(SyncProfile(
                id             = username,
                displayName    = "Principal",
                profileDataKey = username,
                avatarEmoji    = "⭐",
                avatarColor    = 0xFF1565C0L,
                isMain         = true,
                sortOrder      = 0,
                createdAt      = System.currentTimeMillis()
            ))
        }
        return profiles
    }

    // ── MAPEOS ────────────────────────────────────────────────────────
    private fun localTypeToCloud(type: String) = when (type) {
        "live" -> "livetv"
        else   -> type
    }

    /**
     * Only live and livetv are translated, the reverse of localTypeToCloud; every other type
     * passes through unchanged, so a pushed episode comes back as episode.
     */
    private fun cloudTypeToLocal(type: String) = when (type) {
        "livetv" -> "live"
        else     -> type
    }

    // ── HASH (interno, no exponer) ────────────────────────────────────
    private fun String.computeHash(): String {
        // Kotlin's toByteArray uses UTF-8; the 32-byte SHA-256 digest becomes 64 lowercase hex
        // characters, two per byte.
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // ── Persistencia hash / timestamp ─────────────────────────────────
    fun getLastSyncHash(username: String): String? =
        syncPrefs.get("hash_$username", null)

    /**
     * Stores the hash together with the current time under per-username keys; flush writes both to
     * the backing store right away.
     */
    fun saveLastSyncHash(username: String, hash: String) {
        syncPrefs.put("hash_$username", hash)
        syncPrefs.putLong("ts_$username", System.currentTimeMillis())
        syncPrefs.flush()
    }

    /**
     * Migración v3: borra los hashes de sincronización guardados ("hash_*")
     * para forzar un re-pull; se ejecuta una sola vez.
     */
    fun applyMigrationV3IfNeeded() {
        // The flag lives in the same per-flavor node, so the cleanup runs once per flavor within
        // the current OS user's preferences.
        val done = syncPrefs.getBoolean("migration_v3_done", false)
        if (done) return
        // Only hash_ keys are removed; the ts_ timestamps written by saveLastSyncHash stay, and
        // getLastSyncHash then returns null for every username.
        syncPrefs.keys().filter { it.startsWith("hash_") }.forEach { syncPrefs.remove(it) }
        syncPrefs.putBoolean("migration_v3_done", true)
        syncPrefs.flush()
        System.err.println("[BMC-MIGRATE] v3 done — sync hashes cleared, will re-pull on startup")
    }
}
