/*
 * Syncs a user's local data with the cloud at three points: right after login, at startup from the
 * saved session, and in a background poll. Login and startup enroll and authenticate the device
 * first, store any DNS data the answer carries, and stop early when the device is blocked or the
 * flavor has no sync. All three paths compare the cloud hash with the last stored hash for the
 * username; on a difference they pull, store the pulled hash, push, and store the pushed hash if
 * one comes back. Each network step is bounded by a 10 s timeout whose null result usually maps to
 * Offline. Every completed pull fires cloudPullEvent.
 */
package com.zaldetra.iptv.windows.network

import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.SyncRepository
import com.zaldetra.iptv.windows.device.DeviceFingerprint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps no session data itself: credentials and the last sync hash per username are read from
 * credentialsManager and syncRepository on each call, so the three entry points see each other's
 * writes.
 */
class SessionManager(
    private val cloudApiService: CloudApiService,
    private val syncApiService: SyncApiService,
    private val syncRepository: SyncRepository,
    private val credentialsManager: CredentialsManager,
) {

    // Emitido después de cada pull/apply cloud exitoso
    private val _cloudPullEvent = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    /**
     * With replay 0, a collector that subscribes after an emit never sees it; the one buffer slot
     * lets tryEmit succeed without suspending while a collector is busy.
     */
    val cloudPullEvent: SharedFlow<Unit> = _cloudPullEvent.asSharedFlow()

    // ─── Sync agresivo tras login ─────────────────────────────────────────────

    suspend fun syncAfterLogin(
        username: String,
        password: String,
        serverUrl: String,
    ): SessionSyncResult = withContext(Dispatchers.IO) {
        val T = "[APP-SYNC-LOGIN]"
        System.err.println("$T dc=${DeviceFingerprint.deviceCode} user=$username")

        // ── Paso 0: enroll + LogManager (el resultado del enroll se ignora) ──
        withTimeoutOrNull(10_000L) {
            // A timeout here yields null and login goes on to authentication anyway; only an
            // exception thrown by the call would leave this method.
            cloudApiService.enrollDevice(DeviceFingerprint.deviceCode, DeviceFingerprint.rawId, DeviceFingerprint.model)
        }
        System.err.println("$T PASUL 0 enroll done")
        LogManager.enrollOk()

        // ── Paso 1: authenticate (un dispositivo bloqueado termina el sync) ──
        val authData = try {
            // A timeout gives null authData, which is not treated as failure. Only
            // DeviceBlockedException is caught; any other exception reaches the caller.
            withTimeoutOrNull(10_000L) {
                cloudApiService.authenticateDevice(DeviceFingerprint.deviceCode, DeviceFingerprint.rawId, username, password, serverUrl)
            }
        } catch (e: DeviceBlockedException) {
            System.err.println("$T PASUL 1 BLOCKED")
            return@withContext SessionSyncResult.Blocked()
        }
        System.err.println("$T PASUL 1 auth=${if (authData != null) "OK dns=${authData.dnsList.size}" else "NULL/timeout"}")
        // Guardar respuesta cloud
        authData?.forcedDns?.let { credentialsManager.saveForcedDns(it) }
        authData?.dnsList?.let { credentialsManager.saveCloudDnsList(it) }

        // ── Si el flavor no tiene sync, saltear pasos 2-5 ──
        if (!ActiveFlavor.hasSync) {
            System.err.println("$T hasSync=false → skip sync (flavor=${ActiveFlavor.flavorId})")
            return@withContext SessionSyncResult.NoCloudData
        }

        // ── Paso 2: cloud-meta (determina si hay datos para sincronizar) ──
        val meta = withTimeoutOrNull(10_000L) {
            syncRepository.checkHasCloudData(username)
        }
        System.err.println("$T PASUL 2 meta=$meta (null=Offline)")
        // A null meta, from a timeout or a null result, ends login sync before any pull or push.
        if (meta == null) return@withContext SessionSyncResult.Offline

        // On login an empty cloud is seeded from local data. The push hash is stored only if the
        // push returns one in time, and the result is NoCloudData either way.
        if (!meta.hasData) {
            System.err.println("$T PASUL 2 hasData=false → push local only")
            withTimeoutOrNull(10_000L) {
                val pushed = syncRepository.pushToCloud(username)
                if (pushed != null) {
                    System.err.println("$T PASUL 2 push hash=$pushed")
                    syncRepository.saveLastSyncHash(username, pushed)
                }
            }
            return@withContext SessionSyncResult.NoCloudData
        }

        // ── Paso 3-5: sync (solo si hay datos para sincronizar) ──
        val cloudHash   = meta.hash
        val lastHash    = syncRepository.getLastSyncHash(username)
        System.err.println("$T PASUL 3 cloudHash=$cloudHash localHash=$lastHash")

        // Example: cloud "a1" and stored "a1" skip the pull. A null cloud hash never matches, so
        // it always goes on to a pull, even when nothing is stored locally.
        if (cloudHash != null && cloudHash == lastHash) {
            System.err.println("$T PASUL 3 hashes MATCH → skip pull")
            // This early return does not fire cloudPullEvent; collectors are told only when a pull
            // actually ran.
            return@withContext SessionSyncResult.SyncedFromCloud()
        }

        System.err.println("$T PASUL 4 pulling from cloud...")
        val newHash = withTimeoutOrNull(10_000L) { syncRepository.pullFromCloud(username) }
        System.err.println("$T PASUL 4 pull result newHash=$newHash (null=timeout/error)")

        if (newHash == null) return@withContext SessionSyncResult.Offline
        // The pulled hash is stored before the push, so if the push times out the stored hash
        // still matches the cloud state just applied.
        syncRepository.saveLastSyncHash(username, newHash)

        System.err.println("$T PASUL 5 pushing to cloud...")
        // A push that times out or returns null is not reported; the result is still
        // SyncedFromCloud.
        withTimeoutOrNull(10_000L) {
            val pushed = syncRepository.pushToCloud(username)
            if (pushed != null) {
                System.err.println("$T PASUL 5 push hash=$pushed")
                syncRepository.saveLastSyncHash(username, pushed)
            }
        }
        System.err.println("$T DONE → SyncedFromCloud")
        _cloudPullEvent.tryEmit(Unit)
        return@withContext SessionSyncResult.SyncedFromCloud()
    }

    // ─── Sync en startup (sesión ya guardada) ────────────────────────────────

    suspend fun syncOnStartup(): SessionSyncResult = withContext(Dispatchers.IO) {
        // Apply v3 migration if needed
        syncRepository.applyMigrationV3IfNeeded()

        // Without a saved session no network call is made, but the migration above has already
        // run.
        val session = credentialsManager.getSession()
            ?: return@withContext SessionSyncResult.Offline

        val username = session.username
        val T = "[APP-SYNC-STARTUP]"
        System.err.println("$T user=$username dc=${DeviceFingerprint.deviceCode}")

        // ── Paso 0: heartbeat + enroll (el resultado del enroll se ignora) ────
        LogManager.heartbeat()
        withTimeoutOrNull(10_000L) {
            cloudApiService.enrollDevice(DeviceFingerprint.deviceCode, DeviceFingerprint.rawId, DeviceFingerprint.model)
        }
        System.err.println("$T enroll done")

        // ── Paso 1: authenticate (un dispositivo bloqueado borra la sesión) ──
        val authData = try {
            withTimeoutOrNull(10_000L) {
                cloudApiService.authenticateDevice(
                    DeviceFingerprint.deviceCode,
                    DeviceFingerprint.rawId,
                    session.username,
                    session.password,
                    session.serverUrl,
                )
            }
        } catch (e: DeviceBlockedException) {
            // Clearing the session makes the next startup return Offline at the session check and
            // stops the periodic loop at its next round.
            credentialsManager.clearSession()
            System.err.println("$T BLOCKED")
            return@withContext SessionSyncResult.Blocked()
        }
        System.err.println("$T auth=${if (authData != null) "OK" else "NULL/timeout"}")
        // Guardar respuesta cloud
        authData?.forcedDns?.let { credentialsManager.saveForcedDns(it) }
        authData?.dnsList?.let { credentialsManager.saveCloudDnsList(it) }

        // ── Si el flavor no tiene sync, saltear pasos 2-5 ──
        if (!ActiveFlavor.hasSync) {
            System.err.println("$T hasSync=false → skip sync")
            return@withContext SessionSyncResult.NoCloudData
        }

        // ── Paso 2: cloud-meta (determina si hay datos para sincronizar) ──
        val meta = withTimeoutOrNull(10_000L) {
            syncRepository.checkHasCloudData(username)
        }
        System.err.println("$T meta=$meta (null=Offline)")
        if (meta == null) return@withContext SessionSyncResult.Offline

        // Unlike login, startup does not push local data to an empty cloud; it only reports
        // NoCloudData.
        if (!meta.hasData) {
            System.err.println("$T hasData=false → NoCloudData")
            return@withContext SessionSyncResult.NoCloudData
        }

        // ── Paso 3-5: sync (solo si hay datos para sincronizar) ──
        val cloudHash = meta.hash
        val lastHash  = syncRepository.getLastSyncHash(username)
        System.err.println("$T cloudHash=$cloudHash localHash=$lastHash")

        if (cloudHash != null && cloudHash == lastHash) {
            System.err.println("$T hashes MATCH → skip pull → SyncedFromCloud")
            return@withContext SessionSyncResult.SyncedFromCloud()
        }

        System.err.println("$T pulling from cloud...")
        val newHash = withTimeoutOrNull(10_000L) { syncRepository.pullFromCloud(username) }
        System.err.println("$T pull newHash=$newHash (null=timeout/error)")
        // A failed pull ends startup sync as on login, so stale local data is not pushed over the
        // cloud's.
        if (newHash == null) return@withContext SessionSyncResult.Offline
        syncRepository.saveLastSyncHash(username, newHash)

        withTimeoutOrNull(10_000L) {
            val pushed = syncRepository.pushToCloud(username)
            if (pushed != null) {
                System.err.println("$T push hash=$pushed")
                syncRepository.saveLastSyncHash(username, pushed)
            }
        }
        System.err.println("$T DONE → SyncedFromCloud")
        _cloudPullEvent.tryEmit(Unit)
        return@withContext SessionSyncResult.SyncedFromCloud()
    }

    // ─── Polling periódico en background ─────────────────────────────────────

    suspend fun startPeriodicSync() = withContext(Dispatchers.IO) {
        // Without sync this returns at once; otherwise it never returns normally and only ends
        // through the break below or cancellation, so callers launch it in its own coroutine.
        if (!ActiveFlavor.hasSync) return@withContext
        // The first check runs 30 s after the call, then every 5 minutes.
        delay(30_000L)
        while (true) {
            try {
                // The break sits inside the try, so a missing session ends the loop itself, not
                // just the round.
                val session = credentialsManager.getSession() ?: break
                val username = session.username
                val meta = withTimeoutOrNull(10_000L) { syncRepository.checkHasCloudData(username) }
                if (meta != null && meta.hasData) {
                    val cloudHash = meta.hash
                    val lastHash  = syncRepository.getLastSyncHash(username)
                    // A null stored hash differs from any cloud hash, so the first poll after a
                    // fresh install pulls. A null cloud hash is skipped here, unlike the login and
                    // startup paths, which pull on it.
                    if (cloudHash != null && cloudHash != lastHash) {
                        System.err.println("[APP-POLL] cloud hash changed → pull username=$username")
                        val newHash = withTimeoutOrNull(10_000L) { syncRepository.pullFromCloud(username) }
                        if (newHash != null) {
                            syncRepository.saveLastSyncHash(username, newHash)
                            _cloudPullEvent.tryEmit(Unit)
                            System.err.println("[APP-POLL] pull OK → cloudPullEvent emitted")
                            // The push runs only after a pull. On success, its hash replaces the
                            // pulled one; a failed pull is tried again next round.
                            withTimeoutOrNull(10_000L) {
                                val pushed = syncRepository.pushToCloud(username)
                                if (pushed != null) syncRepository.saveLastSyncHash(username, pushed)
                            }
                        }
                    }
                }
            } catch (_: Exception) { }
            // Any exception in a round is swallowed by the catch above, and the loop still waits
            // the full 300,000 ms before checking again.
            delay(5 * 60_000L)
        }
    }
}
