package com.zaldetra.iptv.windows.data.model

import org.json.JSONObject

/**
 * Receita de uma cloud: como logar nos servidores IPTV de um dispositivo.
 *
 * Mapeamento JSON -> campo:
 * - "u"     -> [username]   usuário do servidor Xtream
 * - "p"     -> [password]   senha do servidor Xtream
 * - "dns"   -> [dnsList]    lista de hosts candidatos
 * - "fdns"  -> [forcedDns]  DNS exclusivo
 * - "exp"   -> [expDate]    vencimento
 * - "upd"   -> [needsUpdate] true = updates automáticos
 * - "apk"   -> [apkUrl]     URL do APK
 */
data class CloudAuthData(
    /** Usuário do servidor Xtream */
    val username: String,
    /** Senha do servidor Xtream */
    val password: String,
    /** Hosts candidatos, em ordem */
    val dnsList: List<String>,
    /** DNS exclusivo vindo do site, quando existe */
    val forcedDns: String?,
    /** Vencimento informativo, se a cloud informou */
    val expDate: String?,
    /** true = a cloud quer updates automáticos */
    val needsUpdate: Boolean,
    /** URL do último APK da cloud; null se a cloud não informou */
    val apkUrl: String?
) {
    companion object {
        /**
         * Constrói a partir do JSON JÁ DESCRIPTOGRAFADO pelo CloudCrypto.
         * "fdns", "exp" e "apk" ausentes ou vazios viram null.
         */
        fun fromJson(json: JSONObject): CloudAuthData {
            // Entries are copied in array order and not filtered, so blank or non-string items
            // stay in the list as strings. A missing or non-array "dns" gives an empty list.
            val dns = buildList {
                val arr = json.optJSONArray("dns")
                if (arr != null) {
                    for (i in 0 until arr.length()) add(arr.optString(i))
                }
            }
            // A missing "u" or "p" yields an empty string, never null. A missing "upd" yields
            // false.
            return CloudAuthData(
                username   = json.optString("u"),
                password   = json.optString("p"),
                dnsList    = dns,
                forcedDns  = json.optString("fdns").ifBlank { null },
                expDate    = json.optString("exp").ifBlank { null },
                needsUpdate = json.optBoolean("upd", false),
                apkUrl     = json.optString("apk").ifBlank { null }
            )
        }
    }
}
