/*
 * Decodes an authentication reply into two nested objects, user_info and server_info, both
 * required.
 */
package com.zaldetra.iptv.windows.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamAuthResponse(
    @SerialName("user_info")
    val userInfo: XtreamUserInfo,
    @SerialName("server_info")
    val serverInfo: XtreamServerInfo
)
