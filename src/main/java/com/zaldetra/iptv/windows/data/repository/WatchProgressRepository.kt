/*
 * Stores and reads per-user playback positions in the playback_progress table, keyed by user,
 * stream id and type. The user is the active profile's data key, or the session username when that
 * key is blank. Every method resolves the user first and returns an empty result when there is
 * none. Saves and deletes then call triggerCloudPush, which pushes for the session username on a
 * background IO coroutine. Progress saves are throttled through one shared timestamp, while
 * deletes push at once. Readers turn stored millisecond pairs into fractions clamped to 0..1.
 */
package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Manages persistence of playback progress.
 *
 * Positions are stored in the local SQLite database (playback_progress table).
 * After every write, a cloud push is triggered (debounced for progress saves).
 */
class WatchProgressRepository(
    private val credentialsManager: CredentialsManager,
    private val profileManager: ProfileManager,
    private val syncRepository: SyncRepository
) {

    data class ProgressItem(
        val streamId: String,
        val positionMs: Long,
        val durationMs: Long
    ) {
        /**
         * Clamped so overshoot cannot exceed 1: position 90_000 with duration 60_000 gives 1.5,
         * reported as 1.0. A zero or negative duration gives 0.
         */
        val fraction: Float
            get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }

    /** Uses the active profile key so each FAMILY profile has its own progress. */
    private fun currentUser(): String? {
        val profileKey = profileManager.getProfileDataKey()
        // Falls back to the session username only when the profile key is blank. With neither
        // present this returns null, and every caller skips its work.
        return if (profileKey.isNotBlank()) profileKey else credentialsManager.getSession()?.username
    }

    /**
     * Companion state is shared by all repository instances, so the push throttle is global rather
     * than per instance.
     */
    companion object {
        // Debounce: only push to cloud if at least this much time has passed since the last push.
        // We save locally on every call and push to cloud at most once per PUSH_DEBOUNCE_MS.
        @Volatile private var lastProgressPushMs: Long = 0L
        /**
         * 30 seconds between throttled pushes.
         */
        private const val PUSH_DEBOUNCE_MS = 30_000L
    }

    private fun triggerCloudPush(debounced: Boolean = false) {
        // Pushes are keyed by the session username, not the profile key. Without a session nothing
        // is pushed and the throttle timestamp is left unchanged.
        val username = credentialsManager.getSession()?.username ?: return
        if (debounced) {
            val now = System.currentTimeMillis()
            // Starting from 0, the first throttled call always pushes. Example: last push at
            // 100_000; a save at 125_000 is skipped (25_000 < 30_000) and one at 130_000 pushes. A
            // skipped save is not scheduled later; it only reaches the cloud with the next push.
            if (now - lastProgressPushMs < PUSH_DEBOUNCE_MS) return
            lastProgressPushMs = now
        }
        // Fire-and-forget: the caller is not blocked and the push result is never awaited.
        GlobalScope.launch(Dispatchers.IO) {
            syncRepository.pushToCloud(username)
        }
    }

    fun save(streamId: String, type: String, positionMs: Long, durationMs: Long) {
        val user = currentUser() ?: return
        // Non-positive positions or durations are ignored, so an existing row is not overwritten
        // with zeros.
        if (positionMs <= 0 || durationMs <= 0) return
        // INSERT OR REPLACE replaces any row conflicting on a unique key. updated_at is set in
        // Unix seconds and drives the recency ordering used by the readers.
        AppDatabase.connection.prepareStatement(
            """INSERT OR REPLACE INTO playback_progress(username, stream_id, type, position_ms, duration_ms, updated_at)
               VALUES(?, ?, ?, ?, ?, strftime('%s','now'))"""
        ).use {
            it.setString(1, user); it.setString(2, streamId); it.setString(3, type)
            it.setLong(4, positionMs); it.setLong(5, durationMs); it.executeUpdate()
        }
        // Debounced push to cloud
        triggerCloudPush(debounced = true)
    }

    fun get(streamId: String, type: String): ProgressItem? {
        val user = currentUser() ?: return null
        val ps = AppDatabase.connection.prepareStatement(
            "SELECT position_ms, duration_ms FROM playback_progress WHERE username=? AND stream_id=? AND type=?"
        )
        ps.setString(1, user); ps.setString(2, streamId); ps.setString(3, type)
        val rs = ps.executeQuery()
        // Only the first matching row is used.
        val item = if (rs.next()) ProgressItem(streamId, rs.getLong(1), rs.getLong(2)) else null
        rs.close(); ps.close()
        return item
    }

    /**
     * Keeps entries strictly between 5% and 95% watched, newest first. Example: 3_000 of 60_000 is
     * exactly 0.05 and is excluded; 30_000 of 60_000 is kept.
     */
    fun getContinueWatching(type: String): List<ProgressItem> {
        val user = currentUser() ?: return emptyList()
        val ps = AppDatabase.connection.prepareStatement(
            """SELECT stream_id, position_ms, duration_ms FROM playback_progress
               WHERE username=? AND type=?
                 AND duration_ms > 0
                 AND (CAST(position_ms AS REAL) / duration_ms) > 0.05
                 AND (CAST(position_ms AS REAL) / duration_ms) < 0.95
               ORDER BY updated_at DESC"""
        )
        ps.setString(1, user); ps.setString(2, type)
        val rs = ps.executeQuery()
        val items = mutableListOf<ProgressItem>()
        while (rs.next()) items += ProgressItem(rs.getString(1), rs.getLong(2), rs.getLong(3))
        rs.close(); ps.close()
        return items
    }

    /** Returns a map of streamId → fraction (0..1) for progress indicators in lists */
    fun getAllProgressMap(type: String): Map<String, Float> {
        val user = currentUser() ?: return emptyMap()
        val ps = AppDatabase.connection.prepareStatement(
            "SELECT stream_id, position_ms, duration_ms FROM playback_progress WHERE username=? AND type=?"
        )
        ps.setString(1, user); ps.setString(2, type)
        val rs = ps.executeQuery()
        val result = mutableMapOf<String, Float>()
        while (rs.next()) {
            val id = rs.getString(1); val pos = rs.getLong(2); val dur = rs.getLong(3)
            // Rows with zero duration are omitted rather than mapped to 0, so callers see no key
            // for them.
            if (dur > 0) result[id] = (pos.toFloat() / dur).coerceIn(0f, 1f)
        }
        rs.close(); ps.close()
        return result
    }

    fun delete(streamId: String, type: String) {
        val user = currentUser() ?: return
        val ps = AppDatabase.connection.prepareStatement(
            "DELETE FROM playback_progress WHERE username=? AND stream_id=? AND type=?"
        )
        ps.setString(1, user); ps.setString(2, streamId); ps.setString(3, type)
        ps.executeUpdate(); ps.close()
        // Immediate push on delete so it propagates without delay.
        triggerCloudPush(debounced = false)
    }

    /**
     * Returns the number of playback_progress entries for this user and type.
     */
    fun countByType(type: String): Int {
        val user = currentUser() ?: return 0
        val ps = AppDatabase.connection.prepareStatement(
            "SELECT COUNT(*) FROM playback_progress WHERE username=? AND type=?"
        )
        ps.setString(1, user); ps.setString(2, type)
        val rs = ps.executeQuery()
        // Counts every row of the type regardless of fraction, unlike getContinueWatching.
        val count = if (rs.next()) rs.getInt(1) else 0
        rs.close(); ps.close()
        return count
    }

    /**
     * Returns progress fraction (0–1) for a list of episode stream IDs.
     */
    fun getEpisodeProgressMap(episodeIds: List<String>): Map<String, Float> {
        if (episodeIds.isEmpty()) return emptyMap()
        val user = currentUser() ?: return emptyMap()
        // One placeholder per id, e.g. three ids give "?,?,?". Ids are bound from index 2 because
        // index 1 holds the user.
        val placeholders = episodeIds.joinToString(",") { "?" }
        val ps = AppDatabase.connection.prepareStatement(
            "SELECT stream_id, position_ms, duration_ms FROM playback_progress WHERE username=? AND type='episode' AND stream_id IN ($placeholders)"
        )
        ps.setString(1, user)
        episodeIds.forEachIndexed { i, id -> ps.setString(i + 2, id) }
        val rs = ps.executeQuery()
        val result = mutableMapOf<String, Float>()
        while (rs.next()) {
            val id = rs.getString(1); val pos = rs.getLong(2); val dur = rs.getLong(3)
            if (dur > 0) result[id] = (pos.toFloat() / dur).coerceIn(0f, 1f)
        }
        rs.close(); ps.close()
        return result
    }

    /** Returns last episode partially watched (5%–90%) among [episodeIds], most recent first. */
    fun getLastEpisodeInProgress(episodeIds: List<String>): ProgressItem? {
        if (episodeIds.isEmpty()) return null
        val user = currentUser() ?: return null
        val placeholders = episodeIds.joinToString(",") { "?" }
        // The upper bound is 0.90 here but 0.95 in getContinueWatching. For example, 55_000 of
        // 60_000 (about 0.917) appears in Continue Watching but not here.
        val ps = AppDatabase.connection.prepareStatement(
            """
            SELECT stream_id, position_ms, duration_ms FROM playback_progress
            WHERE username=? AND type='episode' AND stream_id IN ($placeholders)
              AND duration_ms > 0
              AND (CAST(position_ms AS REAL) / duration_ms) > 0.05
              AND (CAST(position_ms AS REAL) / duration_ms) < 0.90
            ORDER BY updated_at DESC LIMIT 1
        """.trimIndent()
        )
        ps.setString(1, user)
        episodeIds.forEachIndexed { i, id -> ps.setString(i + 2, id) }
        val rs = ps.executeQuery()
        // LIMIT 1 with descending updated_at yields the most recently updated match.
        val result = if (rs.next()) ProgressItem(rs.getString(1), rs.getLong(2), rs.getLong(3)) else null
        rs.close(); ps.close()
        return result
    }

    /** Delete ALL progress entries of a given type for the current user (for "clear Continue Watching"). */
    fun deleteByType(type: String) {
        val user = currentUser() ?: return
        val ps = AppDatabase.connection.prepareStatement(
            "DELETE FROM playback_progress WHERE username=? AND type=?"
        )
        ps.setString(1, user); ps.setString(2, type)
        ps.executeUpdate(); ps.close()
        // The default argument means this push is immediate, not throttled.
        triggerCloudPush()
    }
}
