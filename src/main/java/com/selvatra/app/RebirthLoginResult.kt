/*
 * Carries a login's access token, username and token lifetime in seconds.
 */
package com.selvatra.app

data class RebirthLoginResult(
    val accessToken: String,
    val username: String,
    val expiresInSeconds: Long,
)
