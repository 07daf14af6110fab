/*
 * Carries the HTTP status code alongside the server or fallback message.
 */
package com.selvatra.app

class RebirthApiException(
    val statusCode: Int,
    message: String
) : Exception(message)
