/*
 * Runs UpdateManager against an in-process HTTP server on the port of ActiveFlavor.backendUrl. The
 * server answers /installer with a fixed file and every other path with the current offer JSON,
 * recording each such request's query in checks. The tests watch the manager's state flow. A check
 * gives Idle when the offer is not newer and Available with the parsed offer otherwise. A download
 * gives Error on a SHA-256 mismatch and ReadyToInstall with the file otherwise. Each test gets a
 * fresh server and manager, and tearDown frees the port between tests.
 */
package com.zaldetra.iptv.windows.update

import com.sun.net.httpserver.HttpServer
import com.zaldetra.iptv.windows.config.ActiveFlavor
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

/** The update check and download against a local backend serving the update JSON and the installer. */
class UpdateManagerTest {
    /**
     * Byte i is i mod 251, so byte 300 is 49. sha is the file's SHA-256 in lowercase hex.
     */
    private val installer = ByteArray(200_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }
    /**
     * Served for every request except /installer. vc 1 is the no-newer-version case, and the first
     * test replaces it with a full offer.
     */
    private var offer = """{"vc":1}"""
    private val checks = CopyOnWriteArrayList<String>()
    private val backend = HttpServer.create(InetSocketAddress("127.0.0.1", URI(ActiveFlavor.backendUrl).port), 0).apply {
        createContext("/") { ex ->
            val bytes = if (ex.requestURI.path == "/installer") installer else offer.toByteArray().also { checks += ex.requestURI.query }
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val manager = UpdateManager(OkHttpClient())

    @AfterTest
    fun tearDown() = backend.stop(0)

    /**
     * Waits up to 15 s for the first state that matches pick. A current state that already matches
     * is returned at once.
     */
    private fun awaitState(pick: (UpdateState) -> Boolean) = runBlocking { withTimeout(15_000) { manager.state.first(pick) } }

    @Test
    fun `no newer version leaves Idle, an offer becomes Available`() {
        manager.checkForUpdate()
        // Idle brings no state change to wait for, so the test waits for the request to arrive and
        // then allows 300 ms for the reply to be handled.
        runBlocking { withTimeout(15_000) { while (checks.isEmpty()) kotlinx.coroutines.delay(20) } }
        Thread.sleep(300)
        assertEquals(UpdateState.Idle, manager.state.value)
        // single also proves that exactly one check request was made.
        assertEquals("p=linux&a=${ActiveFlavor.flavorId}", checks.single())

        // vn, vc, url, sh and rn fill the expected info's first five fields, and fu 1 becomes its
        // last field, true.
        offer = """{"vc":7,"vn":"1.7","url":"${ActiveFlavor.backendUrl}/installer","sh":"$sha","rn":"Notes","fu":1}"""
        manager.checkForUpdate()
        val available = awaitState { it is UpdateState.Available } as UpdateState.Available
        assertEquals(DesktopUpdateInfo("1.7", 7, "${ActiveFlavor.backendUrl}/installer", sha, "Notes", true), available.info)
    }

    @Test
    fun `a download with a wrong SHA-256 ends in Error, a good one is ready to install`() {
        // Adding 00 and keeping 64 characters gives a hash of the right length that does not match
        // the file's.
        val info = DesktopUpdateInfo("1.7", 7, "${ActiveFlavor.backendUrl}/installer", "00$sha".take(64), null, false)
        manager.startUpdate(info)
        val error = assertIs<UpdateState.Error>(awaitState { it is UpdateState.Error || it is UpdateState.ReadyToInstall })
        assertEquals("Integrity check failed — file corrupted", error.message)

        // The correct hash in upper case is expected to be accepted, so the comparison ignores
        // letter case.
        manager.startUpdate(info.copy(sha256 = sha.uppercase()))
        val ready = assertIs<UpdateState.ReadyToInstall>(awaitState { it is UpdateState.Error || it is UpdateState.ReadyToInstall })
        // The ready state carries the info exactly as it was passed in, upper-case hash included.
        assertEquals(info.copy(sha256 = sha.uppercase()), ready.info)
        // The saved file holds exactly the served bytes, and it is deleted afterwards.
        assertContentEquals(installer, ready.file.readBytes())
        ready.file.delete()
    }
}
