/*
 * Keeps each user's favorite streams in the local favorites table and pushes changes to the cloud.
 * Rows are keyed by username, stream id and type. Removing a favorite does not delete its row: it
 * stamps deleted_at, and every read skips rows where deleted_at is set. Each method first resolves
 * a username. Without one, reads return an empty list, false or 0, and writes do nothing. The two
 * writing methods, toggleFavorite and clearByType, end by starting a background cloud push.
 */
package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.data.local.AppDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Manages favorites stored in the local database and pushes changes to the cloud.
 */
class FavoritesRepository(
    private val credentialsManager: CredentialsManager,
    private val profileManager: ProfileManager,
    private val syncRepository: SyncRepository
) {
    /**
     * One row from the favorites table. streamUrl and iconUrl may be null because both columns are
     * bound with nullable values.
     */
    data class FavoriteItem(
        val id: Long,
        val streamId: String,
        val name: String,
        val streamUrl: String?,
        val iconUrl: String?,
        val type: String
    )

    // Profile data key when set, otherwise the logged-in account's username.
    private fun currentUsername(): String? {
        return profileManager.getProfileDataKey().takeIf { it.isNotBlank() }
            ?: credentialsManager.getSession()?.username
    }

    /**
     * A null type returns favorites of every type. Results are newest first by added_at, and
     * soft-deleted rows are excluded. The type value is bound to the second placeholder only when
     * the filtered query is used.
     */
    fun getFavorites(type: String? = null): List<FavoriteItem> {
        val username = currentUsername() ?: return emptyList()
        val sql = if (type != null)
            "SELECT id, stream_id, name, stream_url, icon_url, type FROM favorites WHERE username=? AND type=? AND deleted_at IS NULL ORDER BY added_at DESC"
        else
            "SELECT id, stream_id, name, stream_url, icon_url, type FROM favorites WHERE username=? AND deleted_at IS NULL ORDER BY added_at DESC"
        val stmt = AppDatabase.connection.prepareStatement(sql)
        stmt.setString(1, username)
        if (type != null) stmt.setString(2, type)
        val rs = stmt.executeQuery()
        val list = mutableListOf<FavoriteItem>()
        while (rs.next()) {
            list.add(FavoriteItem(
                id = rs.getLong("id"),
                streamId = rs.getString("stream_id"),
                name = rs.getString("name"),
                streamUrl = rs.getString("stream_url"),
                iconUrl = rs.getString("icon_url"),
                type = rs.getString("type")
            ))
        }
        rs.close(); stmt.close()
        return list
    }

    /**
     * Counts only live rows, so a favorite that was removed earlier reads as false even though its
     * row still exists.
     */
    fun isFavorite(streamId: String, type: String): Boolean {
        val username = currentUsername() ?: return false
        val stmt = AppDatabase.connection.prepareStatement(
            "SELECT COUNT(*) FROM favorites WHERE username=? AND stream_id=? AND type=? AND deleted_at IS NULL"
        )
        stmt.setString(1, username); stmt.setString(2, streamId); stmt.setString(3, type)
        val rs = stmt.executeQuery()
        val result = if (rs.next()) rs.getInt(1) > 0 else false
        rs.close(); stmt.close()
        return result
    }

    /**
     * Returns the new state: false when it just removed the favorite, true when it just added it.
     * The isFavorite check decides which branch runs.
     */
    fun toggleFavorite(streamId: String, name: String, streamUrl: String?, iconUrl: String?, type: String): Boolean {
        val username = currentUsername() ?: return false
        val db = AppDatabase.connection
        val nowIsFav: Boolean = if (isFavorite(streamId, type)) {
            val delStmt = db.prepareStatement(
                "UPDATE favorites SET deleted_at=? WHERE username=? AND stream_id=? AND type=?"
            )
            // Unix seconds, to match strftime('%s') in the insert. For example, 1700000000123 ms
            // divided by 1000 gives 1700000000.
            delStmt.setLong(1, System.currentTimeMillis() / 1000)
            delStmt.setString(2, username); delStmt.setString(3, streamId); delStmt.setString(4, type)
            delStmt.executeUpdate(); delStmt.close()
            false
        } else {
            // When a soft-deleted row exists for the same username, stream and type, the conflict
            // clause brings it back. It clears deleted_at, refreshes name, URLs and added_at, and
            // the row sorts first again. The conflict target needs a unique constraint on those
            // three columns.
            val upsert = db.prepareStatement("""INSERT INTO favorites(username, stream_id, name, stream_url, icon_url, type, added_at, deleted_at)
                   VALUES(?, ?, ?, ?, ?, ?, strftime('%s','now'), NULL)
                   ON CONFLICT(username, stream_id, type) DO UPDATE SET
                       name=excluded.name, stream_url=excluded.stream_url,
                       icon_url=excluded.icon_url, added_at=strftime('%s','now'), deleted_at=NULL""")
            upsert.setString(1, username); upsert.setString(2, streamId)
            upsert.setString(3, name); upsert.setString(4, streamUrl)
            upsert.setString(5, iconUrl); upsert.setString(6, type)
            upsert.executeUpdate(); upsert.close()
            true
        }
        // Runs after either branch, so both adding and removing reach the cloud.
        triggerCloudPush()
        return nowIsFav
    }

    fun countByType(type: String): Int {
        val username = currentUsername() ?: return 0
        val stmt = AppDatabase.connection.prepareStatement(
            "SELECT COUNT(*) FROM favorites WHERE username=? AND type=? AND deleted_at IS NULL"
        )
        stmt.setString(1, username); stmt.setString(2, type)
        val rs = stmt.executeQuery()
        val result = if (rs.next()) rs.getInt(1) else 0
        rs.close(); stmt.close()
        return result
    }

    /**
     * Only rows that are still live get a timestamp, so rows that were already deleted keep their
     * original deleted_at.
     */
    fun clearByType(type: String) {
        val username = currentUsername() ?: return
        val db = AppDatabase.connection
        val now = System.currentTimeMillis() / 1000
        val stmt = db.prepareStatement(
            "UPDATE favorites SET deleted_at=? WHERE username=? AND type=? AND deleted_at IS NULL"
        )
        stmt.setLong(1, now); stmt.setString(2, username); stmt.setString(3, type)
        stmt.executeUpdate(); stmt.close()
        triggerCloudPush()
    }

    /**
     * Fire-and-forget on the IO dispatcher: the caller returns before the push finishes. This
     * method uses only the session username, so if there is no session, nothing is pushed, even
     * when a profile key was used for the local write.
     */
    private fun triggerCloudPush() {
        val username = credentialsManager.getSession()?.username ?: return
        GlobalScope.launch(Dispatchers.IO) {
            syncRepository.pushToCloud(username)
        }
    }
}
