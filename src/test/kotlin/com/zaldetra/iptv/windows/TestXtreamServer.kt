package com.zaldetra.iptv.windows

import com.sun.net.httpserver.HttpServer
import com.zaldetra.iptv.windows.data.local.AppDatabase
import com.zaldetra.iptv.windows.data.model.UserSession
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.di.appModule
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * A local Xtream-style server for tests: player_api.php answers each `action` (no action: "login")
 * with the body a test puts in [actions], 404 for any other; each request's query is kept in [requests].
 * Requests are answered on their own threads, and [hold] can keep one back after its body is chosen.
 */
class TestXtreamServer : AutoCloseable {
    val actions = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<Map<String, String>>()
    @Volatile var hold: (Map<String, String>) -> Unit = {}
    private val threads = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = threads
        createContext("/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = actions[query["action"] ?: "login"]
            requests += query
            hold(query)
            val bytes = body.orEmpty().toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /** Saves a session for this server, as a login does, and returns it. */
    fun login(credentials: CredentialsManager, username: String = "user"): UserSession =
        UserSession(url, username, "pass").also { credentials.saveSession(it) }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }
}

/** Empties every table of the shared database, so each test starts from nothing. */
fun clearDatabase() {
    AppDatabase.connection.createStatement().use { st ->
        listOf("favorites", "playback_progress", "epg_cache", "profiles").forEach { st.execute("DELETE FROM $it") }
    }
}

/** A test over the app's Koin graph, from an empty database, logged in on its own [TestXtreamServer]. */
abstract class LoggedInTest {
    protected val koin = startKoin { modules(appModule) }.koin
    protected val credentials = koin.get<CredentialsManager>()
    protected val xtream = TestXtreamServer()

    init {
        clearDatabase()
        koin.get<ProfileManager>().clearActiveProfile()
        xtream.login(credentials)
    }

    @AfterTest
    fun logOut() {
        koin.get<ProfileManager>().clearActiveProfile()
        credentials.clearSession()
        xtream.close()
        stopKoin()
    }
}
