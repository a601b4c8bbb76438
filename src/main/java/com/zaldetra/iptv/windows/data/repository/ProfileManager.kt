package com.zaldetra.iptv.windows.data.repository

import com.zaldetra.iptv.windows.config.ActiveFlavor
import com.zaldetra.iptv.windows.data.local.AppDatabase
import com.zaldetra.iptv.windows.data.local.entity.ProfileEntity
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Gerenciador de Perfis Múltiplos.
 *
 * Cada conta pode ter até MAX_PROFILES perfis independentes.
 * O perfil ativo é persistido em java.util.prefs.Preferences.
 *
 * ISOLAMENTO DE DADOS:
 * O campo `profile_data_key` em cada ProfileEntity é a chave usada para
 * as queries de favoritos e progresso de reprodução.
 *
 * Para o perfil principal: profile_data_key = username.
 * Para sub-perfis: profile_data_key = UUID do perfil.
 *
 * SINCRONIZAÇÃO:
 * Após cada operação de escrita (criar/atualizar/deletar perfil), o sync é
 * disparado em background via SyncRepository.
 *
 * FLAVORS:
 * Prefs scopadas pelo id do flavor ativo.
 */
class ProfileManager(
    private val credentialsManager: CredentialsManager,
    private val syncRepository: SyncRepository
) {

    companion object {
        const val MAX_PROFILES = 5
        private const val KEY_ACTIVE_ID       = "active_profile_id"
        /** Chave da coluna profile_data_key do perfil ativo — usada em queries de favoritos/progresso */
        private const val KEY_ACTIVE_DATA_KEY = "active_profile_data_key"
    }

    // ─── Preferences nodes scopados por flavor ────────
    private val prefs by lazy {
        // Each flavor gets its own node, so flavors never share an active profile.
        Preferences.userRoot()
            .node("com/zaldetra/iptv/windows/${ActiveFlavor.flavorId}/profiles")
    }

    // ─── State flows ──────────────────────────────────
    private val _activeProfileFlow = MutableStateFlow("")

    /** Flow do perfil ativo */
    val activeProfileFlow: StateFlow<String> = _activeProfileFlow.asStateFlow()

    /**
     * Dispara push para a nuvem em background.
     */
    private fun triggerCloudPush() {
        // Without a session nothing is pushed.
        val username = credentialsManager.getSession()?.username ?: return
        // GlobalScope is not cancelled with any caller, so the push keeps running after the caller
        // returns.
        GlobalScope.launch(Dispatchers.IO) {
            syncRepository.pushToCloud(username)
        }
    }

    // ─── Active Profile (Preferences) ────────────────

    /**
     * Retorna o ID do perfil atualmente ativo, ou null se nenhum foi selecionado.
     */
    fun getActiveProfileId(): String? =
        prefs.get(KEY_ACTIVE_ID, null)?.takeIf { it.isNotBlank() }

    /**
     * Ativa um perfil e persiste sua ID + chave de dados.
     */
    fun selectProfile(profile: ProfileEntity) {
        prefs.put(KEY_ACTIVE_ID, profile.id)
        prefs.put(KEY_ACTIVE_DATA_KEY, profile.profileDataKey)
        // flush writes the node to the backing store, so the selection survives a restart.
        prefs.flush()
        // Observers are notified only after the id and data key are stored, so reading
        // getProfileDataKey() here already returns the new key.
        _activeProfileFlow.value = profile.id
    }

    /**
     * Limpa o perfil ativo.
     */
    fun clearActiveProfile() {
        // Both keys are removed together, so getProfileDataKey() falls back to the session
        // username, and observers see no active profile.
        prefs.remove(KEY_ACTIVE_ID)
        prefs.remove(KEY_ACTIVE_DATA_KEY)
        prefs.flush()
        _activeProfileFlow.value = ""
    }

    /**
     * Retorna a chave a usar nas queries de dados pessoais (favoritos e progresso).
     *
     * Hierarquia:
     * 1. Perfil ativo → profile_data_key do perfil ativo
     * 2. Sem perfil ativo → username da sessão
     * 3. Sem sessão → ""
     */
    fun getProfileDataKey(): String {
        // A missing or blank stored key falls back to the session username. With no session the
        // result is "", and queries then match rows with an empty key.
        prefs.get(KEY_ACTIVE_DATA_KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return credentialsManager.getSession()?.username ?: ""
    }

    // ─── Database queries ─────────────────────────────

    /**
     * Retorna todos os perfis da sessão atual, ordenados por sort_order ASC.
     * Retorna lista vazia se não houver sessão ou nenhum perfil.
     */
    fun getProfiles(): List<ProfileEntity> {
        val username = credentialsManager.getSession()?.username ?: return emptyList()
        val conn = AppDatabase.connection
        val ps = conn.prepareStatement(
            "SELECT id, account_username, display_name, profile_data_key, " +
            "avatar_emoji, avatar_color, is_main, sort_order, created_at " +
            "FROM profiles WHERE account_username=? ORDER BY sort_order ASC, created_at ASC"
        )
        ps.setString(1, username)
        val rs = ps.executeQuery()
        val out = mutableListOf<ProfileEntity>()
        while (rs.next()) {
            out.add(
                ProfileEntity(
                    id                = rs.getString("id"),
                    accountUsername   = rs.getString("account_username"),
                    displayName       = rs.getString("display_name"),
                    profileDataKey    = rs.getString("profile_data_key"),
                    avatarEmoji       = rs.getString("avatar_emoji") ?: "👤",
                    avatarColor       = rs.getLong("avatar_color"),
                    isMain            = rs.getInt("is_main") == 1,
                    sortOrder         = rs.getInt("sort_order"),
                    createdAt         = rs.getLong("created_at")
                )
            )
        }
        rs.close(); ps.close()
        return out
    }

    /** Retorna o número de perfis existentes para a sessão atual. */
    fun countProfiles(): Int {
        val username = credentialsManager.getSession()?.username ?: return 0
        val conn = AppDatabase.connection
        val ps = conn.prepareStatement(
            "SELECT COUNT(*) FROM profiles WHERE account_username=?"
        )
        ps.setString(1, username)
        val rs = ps.executeQuery()
        // With no result row, the count is 0.
        val count = if (rs.next()) rs.getInt(1) else 0
        rs.close(); ps.close()
        return count
    }

    /** Busca um perfil específico pelo ID. */
    fun getProfileById(id: String): ProfileEntity? {
        val conn = AppDatabase.connection
        val ps = conn.prepareStatement(
            "SELECT id, account_username, display_name, profile_data_key, " +
            "avatar_emoji, avatar_color, is_main, sort_order, created_at " +
            "FROM profiles WHERE id=?"
        )
        ps.setString(1, id)
        val rs = ps.executeQuery()
        // An unknown id gives null, never an exception.
        val profile = if (rs.next()) ProfileEntity(
            id                = rs.getString("id"),
            accountUsername   = rs.getString("account_username"),
            displayName       = rs.getString("display_name"),
            profileDataKey    = rs.getString("profile_data_key"),
            avatarEmoji       = rs.getString("avatar_emoji") ?: "👤",
            avatarColor       = rs.getLong("avatar_color"),
            isMain            = rs.getInt("is_main") == 1,
            sortOrder         = rs.getInt("sort_order"),
            createdAt         = rs.getLong("created_at")
        ) else null
        rs.close(); ps.close()
        return profile
    }

    /**
     * Garante que o perfil principal existe para a conta da sessão atual.
     *
     * O perfil principal usa profile_data_key = username.
     */
    fun ensureMainProfileExists() {
        val username = credentialsManager.getSession()?.username ?: return
        val conn = AppDatabase.connection

        val psCheck = conn.prepareStatement(
            "SELECT COUNT(*) FROM profiles WHERE account_username=? AND is_main=1"
        )
        psCheck.setString(1, username)
        val rsCheck = psCheck.executeQuery()
        // An empty result counts as "no main profile", so the insert below runs.
        val hasMain = rsCheck.next() && rsCheck.getInt(1) > 0
        rsCheck.close(); psCheck.close()

        if (!hasMain) {
            val ps = conn.prepareStatement(
                """
                INSERT OR IGNORE INTO profiles(id, account_username, display_name, profile_data_key, avatar_emoji, avatar_color, is_main, sort_order, created_at)
                VALUES(?, ?, ?, ?, ?, ?, 1, 0, ?)
                """.trimIndent()
            )
            // The main profile's id, data key and account are all the username. OR IGNORE makes a
            // constraint conflict keep the existing row instead of throwing.
            ps.setString(1, username)        // id == username
            ps.setString(2, username)
            ps.setString(3, "Principal")
            ps.setString(4, username)        // profile_data_key = username
            ps.setString(5, "⭐")
            ps.setLong(6, 0xFF1565C0)       // cor azul padrão
            ps.setLong(7, System.currentTimeMillis())
            ps.executeUpdate()
            ps.close()
        }
    }

    /**
     * Cria um novo perfil. Retorna o ProfileEntity criado, ou null se o limite foi atingido.
     * profile_data_key é definida como o próprio UUID — dados isolados dos demais perfis.
     *
     * Após criar, dispara push para a nuvem via SyncRepository.
     */
    fun createProfile(displayName: String, avatarEmoji: String, avatarColor: Long): ProfileEntity? {
        val username = credentialsManager.getSession()?.username ?: return null
        // The main profile counts toward the limit, so with 5 rows, main included, this returns
        // null and nothing is inserted.
        if (countProfiles() >= MAX_PROFILES) return null

        val newId = UUID.randomUUID().toString()
        // The current count is both the new row's sort_order and the default name's number: with 2
        // existing profiles, the new one gets sort_order 2 and, if the name is blank, "Profil 3".
        val count = countProfiles()

        val conn = AppDatabase.connection
        val ps   = conn.prepareStatement(
            """
            INSERT INTO profiles(id, account_username, display_name, profile_data_key, avatar_emoji, avatar_color, is_main, sort_order, created_at)
            VALUES(?, ?, ?, ?, ?, ?, 0, ?, ?)
            """.trimIndent()
        )
        ps.setString(1, newId)
        ps.setString(2, username)
        // A name that is blank after trimming is replaced by a numbered default.
        ps.setString(3, displayName.trim().ifBlank { "Profil ${count + 1}" })
        ps.setString(4, newId)              // profile_data_key = próprio id (isolado)
        ps.setString(5, avatarEmoji)
        ps.setLong(6, avatarColor)
        ps.setInt(7, count)                 // sort_order = posição atual
        ps.setLong(8, System.currentTimeMillis())
        ps.executeUpdate()
        ps.close()

        // The push runs only if the inserted row can be read back.
        return getProfileById(newId).also {
            if (it != null) {
                // Sincronizar em segundo plano
                triggerCloudPush()
            }
        }
    }

    /**
     * Atualiza nome, emoji ou cor de um perfil existente.
     */
    fun updateProfile(id: String, displayName: String, avatarEmoji: String, avatarColor: Long) {
        val conn = AppDatabase.connection
        val ps   = conn.prepareStatement(
            "UPDATE profiles SET display_name=?, avatar_emoji=?, avatar_color=? WHERE id=?"
        )
        // A name that is blank after trimming becomes "Profil".
        ps.setString(1, displayName.trim().ifBlank { "Profil" })
        ps.setString(2, avatarEmoji)
        ps.setLong(3, avatarColor)
        ps.setString(4, id)
        ps.executeUpdate()
        ps.close()
        // Sincronizar em segundo plano
        triggerCloudPush()
    }

    /**
     * Remove um perfil. Não pode remover o perfil principal (is_main=0 guard).
     * Se o perfil removido era o ativo, limpa o perfil ativo.
     *
     * Dados de favoritos e progresso associados ao profile_data_key
     * também são removidos.
     */
    fun deleteProfile(id: String) {
        val profile = getProfileById(id) ?: return
        // The main profile is never deleted. The SQL below repeats this with is_main=0, so the
        // main row survives even if this check is changed.
        if (profile.isMain) return  // guard: não removível

        val conn = AppDatabase.connection
        conn.prepareStatement("DELETE FROM profiles WHERE id=? AND is_main=0").apply {
            setString(1, id)
            executeUpdate()
            close()
        }
        // Remover favoritos e progresso associados a esta chave de dados
        val dataKey = profile.profileDataKey
        // These tables store the profile data key in their username column. For a sub-profile that
        // is its UUID, so rows of other profiles and of the main profile are untouched.
        conn.prepareStatement("DELETE FROM favorites WHERE username=?").apply {
            setString(1, dataKey)
            executeUpdate()
            close()
        }
        conn.prepareStatement("DELETE FROM playback_progress WHERE username=?").apply {
            setString(1, dataKey)
            executeUpdate()
            close()
        }

        // Se era o perfil ativo, limpar ativo
        if (getActiveProfileId() == id) {
            clearActiveProfile()
        }

        // Remover perfil da nuvem e disparar push atualizado
        val username = credentialsManager.getSession()?.username ?: ""
        if (username.isNotBlank()) {
            GlobalScope.launch(Dispatchers.IO) {
                syncRepository.deleteProfileFromCloud(dataKey, username)
            }
        }
        triggerCloudPush()
    }
}
