/*
 * Runs SessionManager's login and startup sync against two local servers. One is a
 * TestXtreamServer; the other listens on the backend URL's port, decrypts each request's token
 * with CloudCrypto and answers with encrypted JSON. The backend keeps each user's pushed data in
 * stored and reports its SHA-256 hash. It records every path in calls and can block the device or
 * fail chosen paths. Each test sets the cloud data and the last sync hash, then checks the
 * SessionSyncResult, the order of calls and what ends up in the local repositories.
 */
package com.zaldetra.iptv.windows.network

import com.sun.net.httpserver.HttpServer
import com.zaldetra.iptv.windows.TestXtreamServer
import com.zaldetra.iptv.windows.clearDatabase
import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.SyncRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.di.appModule
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** Login and startup sync against a local backend that speaks the AES-GCM token format. */
class SessionManagerTest {
    private val xtream = TestXtreamServer()
    /**
     * When true, posts/latest answers 403, which the app takes as a blocked device.
     */
    private var blocked = false
    /**
     * Paths in this set answer 500 with no body, before any other handling.
     */
    private val refused = java.util.concurrent.CopyOnWriteArraySet<String>()
    /**
     * Each username's data as last pushed, kept as decrypted text.
     */
    private val stored = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val calls = CopyOnWriteArrayList<String>()
    private val backend = HttpServer.create(InetSocketAddress("127.0.0.1", URI(ActiveFlavor.backendUrl).port), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // The token from the query string after _token=, or empty when the query has none.
            val query = ex.requestURI.rawQuery.orEmpty().substringAfter("_token=", "")
            val body = ex.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            // The body's _token is preferred, falling back to the URL-decoded query token. The
            // decrypted JSON must not be null, and its username picks the record in stored.
            val user = CloudCrypto.decryptJson(body.optString("_token").ifBlank { URLDecoder.decode(query, "UTF-8") })!!.optString("username")
            calls += path
            // Wraps encrypted JSON under description.rendered, the reply shape of every sync path.
            fun rendered(json: String) = JSONObject().put("description", JSONObject().put("rendered", CloudCrypto.encrypt(json))).toString()
            // posts/latest returns encrypted credentials with the DNS list and fdns both set to
            // the xtream server. sync.php reports whether data exists and its hash, and users/sync
            // returns the stored text. Any unknown path gets 201 with no body.
            val (code, reply) = if (path in refused) 500 to "" else when (path) {
                "/wp-json/wp/v2/posts/latest" -> if (blocked) 403 to "" else 200 to JSONArray().put(JSONObject().put("excerpt",
                    JSONObject().put("rendered", CloudCrypto.encrypt("""{"u":"user","p":"pass","dns":["${xtream.url}"],"fdns":"${xtream.url}"}""")))).toString()
                "/wp-json/wp/v2/media/sync.php" -> 200 to rendered(JSONObject().put("has_data", stored.containsKey(user)).put("hash", stored[user]?.let(::sha256) ?: "").toString())
                "/wp-json/wp/v2/users/sync" -> 200 to rendered(stored[user].orEmpty())
                "/wp-json/wp/v2/media/sync" -> {
                    // A push decrypts _data into stored. Its reply hash is computed the same way
                    // sync.php reports it, so a later check can match.
                    stored[user] = CloudCrypto.decrypt(body.getString("_data"))
                    200 to rendered(JSONObject().put("hash", sha256(stored[user]!!)).toString())
                }
                else -> 201 to ""
            }
            val bytes = reply.toByteArray()
            // A length of -1 tells HttpServer the reply has no body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Koin starts only after both servers are listening.
     */
    private val koin = startKoin { modules(appModule) }.koin
    private val credentials = koin.get<CredentialsManager>()
    private val sync = koin.get<SyncRepository>()
    private val sessions = koin.get<SessionManager>()

    init {
        clearDatabase()
        // The session user is "cloud", the key the tests read in stored.
        xtream.login(credentials, "cloud")
    }

    /**
     * Lowercase hex SHA-256 of the text's UTF-8 bytes, the same form both the backend and the
     * assertions compare.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @AfterTest
    fun tearDown() {
        credentials.clearSession()
        credentials.saveForcedDns(null)
        backend.stop(0)
        xtream.close()
        stopKoin()
    }

    @Test
    fun `a blocked device is refused at login, and at startup it also loses its session`() = runBlocking {
        // At login a block returns Blocked but keeps the saved session; at startup it also clears
        // the session.
        blocked = true
        assertIs<SessionSyncResult.Blocked>(sessions.syncAfterLogin("cloud", "pass", xtream.url))
        assertTrue(credentials.hasSession())
        assertIs<SessionSyncResult.Blocked>(sessions.syncOnStartup())
        assertFalse(credentials.hasSession())
    }

    @Test
    fun `an empty cloud gets the local data pushed, and a matching hash pulls nothing`() = runBlocking {
        assertIs<SessionSyncResult.NoCloudData>(sessions.syncAfterLogin("cloud", "pass", xtream.url))
        // The login sync saved the backend's fdns as the forced DNS.
        assertEquals(xtream.url, credentials.getForcedDns())
        // With nothing in the cloud, the local data was pushed, and the last sync hash now equals
        // the hash of what was stored.
        assertEquals(sha256(stored["cloud"]!!), sync.getLastSyncHash("cloud"))
        calls.clear()

        // The cloud hash now matches the saved one, so startup syncs without pulling from
        // users/sync.
        assertIs<SessionSyncResult.SyncedFromCloud>(sessions.syncOnStartup())
        assertFalse("/wp-json/wp/v2/users/sync" in calls)
    }

    @Test
    fun `a changed cloud is pulled into the local store, then pushed back`() = runBlocking {
        // The cloud holds a favourite, and the saved hash "old" cannot match it, so startup has to
        // pull.
        stored["cloud"] = """{"profiles":[],"favorites":[{"profileDataKey":"cloud","mediaId":"9","name":"Cloud film","mediaType":"movie"}],"progress":[]}"""
        sync.saveLastSyncHash("cloud", "old")

        assertIs<SessionSyncResult.SyncedFromCloud>(sessions.syncOnStartup())

        assertEquals(listOf("Cloud film"), koin.get<FavoritesRepository>().getFavorites("movie").map { it.name })
        // The pull from users/sync comes before the last push to media/sync.
        assertTrue(calls.indexOf("/wp-json/wp/v2/users/sync") < calls.lastIndexOf("/wp-json/wp/v2/media/sync"))
        assertEquals(sha256(stored["cloud"]!!), sync.getLastSyncHash("cloud"))
    }

    @Test
    fun `a failed pull at startup pushes nothing over the cloud's data`() = runBlocking {
        stored["cloud"] = """{"profiles":[],"favorites":[],"progress":[]}"""
        sync.saveLastSyncHash("cloud", "old")
        // A 500 on the pull makes startup return Offline without pushing, so the saved hash stays
        // "old".
        refused += "/wp-json/wp/v2/users/sync"

        assertIs<SessionSyncResult.Offline>(sessions.syncOnStartup())

        assertFalse("/wp-json/wp/v2/media/sync" in calls)
        assertEquals("old", sync.getLastSyncHash("cloud"))
    }

    @Test
    fun `a pull keeps a favourite deleted here, and episode progress comes back as an episode`() = runBlocking {
        val favorites = koin.get<FavoritesRepository>()
        val progress = koin.get<WatchProgressRepository>()
        favorites.toggleFavorite("9", "Film", null, null, "movie")
        progress.save("e1", "episode", 30_000, 100_000)
        // The login sync pushes the favourite and the episode progress. Later pushes are then
        // refused, the favourite is toggled off here, and the hash is reset, so startup pulls a
        // cloud copy that still has it.
        sessions.syncAfterLogin("cloud", "pass", xtream.url)
        refused += "/wp-json/wp/v2/media/sync"
        favorites.toggleFavorite("9", "Film", null, null, "movie")
        sync.saveLastSyncHash("cloud", "old")

        assertIs<SessionSyncResult.SyncedFromCloud>(sessions.syncOnStartup())

        // The favourite removed here stays removed even though the pulled data still lists it.
        assertFalse(favorites.isFavorite("9", "movie"))
        assertEquals(30_000, progress.get("e1", "episode")?.positionMs)
        // The pulled progress is stored as an episode, and nothing appears under series.
        assertEquals(0, progress.countByType("series"))
    }
}
