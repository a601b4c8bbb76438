package com.zaldetra.iptv.windows.data.local

import com.zaldetra.iptv.windows.config.ActiveFlavor
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement

object AppDatabase {

    /**
     * Resolved once; on Windows it falls back to the home folder when APPDATA is unset. With
     * appName "Foo" on Linux and home /home/u, the file lives under /home/u/.local/share/Foo IPTV.
     */
    private val dbPath: String by lazy {
        val appName = ActiveFlavor.appName
        val dbName  = ActiveFlavor.dbName

        val osName = System.getProperty("os.name", "").lowercase()
        val appData = when {
            osName.contains("win") ->
                System.getenv("APPDATA") ?: System.getProperty("user.home")

            osName.contains("mac") ->
                System.getProperty("user.home") + "/Library/Application Support"

            else -> 
                System.getProperty("user.home") + "/.local/share"
        }

        val dir = Paths.get(appData, "$appName IPTV").toFile()
        // Creates missing parent folders and leaves an existing folder as it is, since SQLite
        // cannot create the file in a folder that does not exist.
        dir.mkdirs()

        Paths.get(dir.absolutePath, dbName).toString()
    }

    val connection: Connection by lazy {
        // Loads the driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:$dbPath").also { conn: Connection ->
            conn.createStatement().use { st: Statement ->
                st.execute("PRAGMA journal_mode=WAL")
                // SQLite enforces foreign keys per connection, so this is set each time the
                // connection opens.
                st.execute("PRAGMA foreign_keys=ON")
            }
            // Tables must exist before migrateSchema alters favorites.
            createTables(conn)
            migrateSchema(conn)
        }
    }

    /**
     * Each statement uses IF NOT EXISTS, so running it against an existing database changes
     * nothing.
     */
    private fun createTables(conn: Connection) {
        conn.createStatement().use { st: Statement ->
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS favorites (
                    id         INTEGER PRIMARY KEY AUTOINCREMENT,
                    username   TEXT NOT NULL,
                    stream_id  TEXT NOT NULL,
                    name       TEXT NOT NULL,
                    stream_url TEXT,
                    icon_url   TEXT,
                    type       TEXT NOT NULL DEFAULT 'live',
                    added_at   INTEGER NOT NULL DEFAULT (strftime('%s','now')),
                    UNIQUE(username, stream_id, type)
                )
            """.trimIndent(),
            )

            // A second row with the same user, stream and type is rejected by the unique
            // constraint.
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS playback_progress (
                    id           INTEGER PRIMARY KEY AUTOINCREMENT,
                    username     TEXT NOT NULL,
                    stream_id    TEXT NOT NULL,
                    type         TEXT NOT NULL,
                    position_ms  INTEGER NOT NULL DEFAULT 0,
                    duration_ms  INTEGER NOT NULL DEFAULT 0,
                    updated_at   INTEGER NOT NULL DEFAULT (strftime('%s','now')),
                    UNIQUE(username, stream_id, type)
                )
            """.trimIndent(),
            )

            // Keyed by stream and start time, so a stream holds at most one programme per start
            // timestamp.
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS epg_cache (
                    stream_id   TEXT NOT NULL,
                    title       TEXT,
                    start_ts    INTEGER,
                    stop_ts     INTEGER,
                    description TEXT,
                    fetched_at  INTEGER NOT NULL DEFAULT (strftime('%s','now')),
                    PRIMARY KEY(stream_id, start_ts)
                )
            """.trimIndent(),
            )

            // Unlike the other tables, created_at here is stored in milliseconds.
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS profiles (
                    id                TEXT PRIMARY KEY,
                    account_username  TEXT NOT NULL,
                    display_name      TEXT NOT NULL,
                    profile_data_key  TEXT NOT NULL,
                    avatar_emoji      TEXT NOT NULL DEFAULT '👤',
                    avatar_color      INTEGER NOT NULL DEFAULT ${0xFF554FAC.toInt()},
                    is_main           INTEGER NOT NULL DEFAULT 0,
                    sort_order        INTEGER NOT NULL DEFAULT 0,
                    created_at        INTEGER NOT NULL DEFAULT (strftime('%s','now') * 1000)
                )
            """.trimIndent(),
            )
        }
    }

    /**
     * Reading connection opens it first if nothing has used it yet, and errors while closing are
     * discarded.
     */
    fun close() {
        try {
            connection.close()
        } catch (_: Exception) {}
    }

    /**
     * Once deleted_at exists, SQLite rejects this ALTER on later starts, and the exception is
     * dropped so opening continues.
     */
    private fun migrateSchema(conn: Connection) {
        try {
            conn.createStatement().use { st: Statement ->
                st.execute("ALTER TABLE favorites ADD COLUMN deleted_at INTEGER")
            }
        } catch (_: Exception) {}
    }
}
