/*
 * Holds one login session; isUsable needs a non-blank token and an expiry still ahead of now.
 */
package com.selvatra.app

data class RebirthSession(
    val accessToken: String,
    val username: String,
    val expiresAtEpochMs: Long,
    val projectionMode: String,
) {
    fun isUsable(): Boolean = accessToken.isNotBlank() && expiresAtEpochMs > System.currentTimeMillis()
}
