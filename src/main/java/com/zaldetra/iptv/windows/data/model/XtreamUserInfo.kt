package com.zaldetra.iptv.windows.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The account part of the login answer; auth is 0 for wrong credentials.
 */
@Serializable
data class XtreamUserInfo(
    val auth: Int = 0,
    val status: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
)

/**
 * The server part of the login answer; none of its fields is read.
 */
@Serializable
class XtreamServerInfo
