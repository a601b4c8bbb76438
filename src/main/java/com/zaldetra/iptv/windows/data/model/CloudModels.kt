/*
 * Parses cloud responses and converts the sync payload to and from JSON. The four parse functions
 * read a JSON body, take an encrypted string from excerpt.rendered or description.rendered,
 * decrypt it with CloudCrypto and map it to a model or a string. Inside those parse functions any
 * exception turns into null. deserializeSyncPayload and serializeSyncPayload use the same key
 * names for profiles, favorites and progress. deserializeSyncPayload has no try block, so
 * malformed payload JSON throws to its caller.
 */
package com.zaldetra.iptv.windows.data.model

import com.zaldetra.iptv.windows.network.CloudCrypto
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsers das respostas da cloud. Cada função recebe o JSON cru de uma
 * chamada e devolve o modelo, ou NULL em qualquer desvio de formato.
 */

/**
 * Resposta = array de posts; receita em excerpt.rendered do primeiro,
 * criptografada. Descriptografada e convertida por [CloudAuthData.fromJson].
 */
fun parseAuthResponse(responseBody: String): CloudAuthData? = try {
    val posts = JSONArray(responseBody)
    // An empty array returns null here rather than letting getJSONObject(0) throw.
    if (posts.length() == 0) null
    else {
        val excerpt = posts.getJSONObject(0).optJSONObject("excerpt")
        // A missing excerpt or rendered field becomes an empty string, so the null check on the
        // decryptJson result decides the outcome.
        val hex = excerpt?.optString("rendered").orEmpty()
        val json = CloudCrypto.decryptJson(hex)
        // A null from decryptJson means the text did not decrypt to a JSON object, so the whole
        // response counts as invalid.
        if (json == null) null else CloudAuthData.fromJson(json)
    }
} catch (e: Exception) { null }

/**
 * Metadados criptografados em description.rendered. Campos "hash" e
 * "model" ausentes/vazios viram null.
 */
fun parseSyncMetaResponse(responseBody: String): SyncMetaData? = try {
    val description = JSONObject(responseBody).optJSONObject("description")
    val rendered = description?.optString("rendered").orEmpty()
    val json = CloudCrypto.decryptJson(rendered)
    // When "at" is missing, syncedAt is 0 and has_data is false.
    if (json == null) null else SyncMetaData(
        hasData = json.optBoolean("has_data", false),
        hash    = json.optString("hash").ifBlank { null },
        model   = json.optString("model").ifBlank { null },
        syncedAt = json.optLong("at", 0L)
    )
} catch (e: Exception) { null }

/**
 * Dados criptografados em description.rendered, devolvidos já
 * descriptografados (string vazia vira null).
 */
fun parseSyncPullResponse(responseBody: String): String? = try {
    val description = JSONObject(responseBody).optJSONObject("description")
    val rendered = description?.optString("rendered").orEmpty()
    // A blank value returns null without calling decrypt, and any decrypted text is returned
    // unchanged.
    if (rendered.isBlank()) null else CloudCrypto.decrypt(rendered)
} catch (e: Exception) { null }

/**
 * Devolve o hash da resposta criptografada, ou null em qualquer desvio.
 */
fun parseSyncPushResponse(responseBody: String): String? = try {
    val description = JSONObject(responseBody).optJSONObject("description")
    val rendered = description?.optString("rendered").orEmpty()
    val json = CloudCrypto.decryptJson(rendered)
    // Both a failed decrypt and a missing or blank "hash" give null through the safe calls.
    json?.optString("hash")?.ifBlank { null }
} catch (e: Exception) { null }

/**
 * JSON do payload -> objeto. Listas ausentes viram vazias; campos
 * ausentes recebem os defaults abaixo. Ordem dos itens preservada.
 */
fun deserializeSyncPayload(json: String): SyncPayload {
    val root = JSONObject(json)
    // Missing arrays are replaced by empty ones, so each list below comes out empty instead of
    // failing.
    val profilesArr = root.optJSONArray("profiles") ?: JSONArray()
    val favoritesArr = root.optJSONArray("favorites") ?: JSONArray()
    val progressArr = root.optJSONArray("progress") ?: JSONArray()

    // Mapping over the indexes keeps the array order, and getJSONObject throws if an element is
    // not an object.
    val profiles = (0 until profilesArr.length()).map { i ->
        val o = profilesArr.getJSONObject(i)
        SyncProfile(
            id             = o.optString("id"),
            displayName    = o.optString("displayName"),
            profileDataKey = o.optString("profileDataKey"),
            avatarEmoji    = o.optString("avatarEmoji", "👤"),
            avatarColor    = o.optLong("avatarColor", 0xFF5454ACL),
            isMain         = o.optBoolean("isMain", false),
            sortOrder      = o.optInt("sortOrder", 0),
            createdAt      = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
    val favorites = (0 until favoritesArr.length()).map { i ->
        val o = favoritesArr.getJSONObject(i)
        SyncFavorite(
            profileDataKey = o.optString("profileDataKey"),
            mediaId        = o.optString("mediaId"),
            mediaType      = o.optString("mediaType"),
            name           = o.optString("name"),
            posterUrl      = o.optString("posterUrl").ifBlank { null },
            createdAt      = o.optLong("createdAt", System.currentTimeMillis()),
            deletedAt      = if (o.isNull("deletedAt")) null else o.optLong("deletedAt")
        )
    }
    val progress = (0 until progressArr.length()).map { i ->
        val o = progressArr.getJSONObject(i)
        SyncProgress(
            profileDataKey  = o.optString("profileDataKey"),
            mediaId         = o.optString("mediaId"),
            mediaType       = o.optString("mediaType"),
            positionMs      = o.optLong("positionMs", 0L),
            durationMs      = o.optLong("durationMs", 0L),
            progressPercent = o.optDouble("progressPercent", 0.0).toFloat(),
            lastWatched     = o.optLong("lastWatched", 0L),
            parentId        = o.optString("parentId", "")
        )
    }
    return SyncPayload(profiles, favorites, progress)
}

/**
 * Payload -> JSON.
 * JSONObject escapa corretamente aspas/acentos/quebras dos nomes/URLs.
 */
fun serializeSyncPayload(payload: SyncPayload): String {
    val root = JSONObject()

    val profiles = JSONArray()
    payload.profiles.forEach { p ->
        profiles.put(JSONObject().apply {
            put("id", p.id)
            put("displayName", p.displayName)
            put("profileDataKey", p.profileDataKey)
            put("avatarEmoji", p.avatarEmoji)
            put("avatarColor", p.avatarColor)
            put("isMain", p.isMain)
            put("sortOrder", p.sortOrder)
            put("createdAt", p.createdAt)
        })
    }
    val favorites = JSONArray()
    payload.favorites.forEach { f ->
        favorites.put(JSONObject().apply {
            put("profileDataKey", f.profileDataKey)
            put("mediaId", f.mediaId)
            put("mediaType", f.mediaType)
            put("name", f.name)
            // Null values are written as JSONObject.NULL, so the key is still present in the
            // output.
            put("posterUrl", f.posterUrl ?: JSONObject.NULL)
            put("createdAt", f.createdAt)
            put("deletedAt", f.deletedAt ?: JSONObject.NULL)
        })
    }
    val progress = JSONArray()
    payload.progress.forEach { s ->
        progress.put(JSONObject().apply {
            put("profileDataKey", s.profileDataKey)
            put("mediaId", s.mediaId)
            put("mediaType", s.mediaType)
            put("positionMs", s.positionMs)
            put("durationMs", s.durationMs)
            // progressPercent is a Float here. deserializeSyncPayload reads it back with optDouble
            // and converts it to Float.
            put("progressPercent", s.progressPercent)
            put("lastWatched", s.lastWatched)
            put("parentId", s.parentId)
        })
    }

    root.put("profiles", profiles)
    root.put("favorites", favorites)
    root.put("progress", progress)
    // The root only ever holds the three arrays, in the same order that deserializeSyncPayload
    // reads them.
    return root.toString()
}
