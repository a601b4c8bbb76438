package com.zaldetra.iptv.windows.network

// ── Rezultatul sincronizării de sesiune ────────────────────────────────────────

sealed class SessionSyncResult {
    /** Datele au fost reîncărcate din cloud. */
    data class SyncedFromCloud(val favCount: Int = 0, val progressCount: Int = 0) : SessionSyncResult()
    /** Nu există date salvate în cloud. */
    data object NoCloudData : SessionSyncResult()
    /** Dispozitivul este blocat. */
    data class Blocked(val message: String = "Dispozitiv blocat de administrator") : SessionSyncResult()
    /** Lipsă conexiune / eroare de rețea. */
    data object Offline : SessionSyncResult()
}
