package io.sybera.qwing.util

import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

/**
 * Turns a caught failure into a short message for the user. Exception messages are never shown,
 * so no server or stack detail reaches the screen.
 */
object UserFacingError {
    fun describe(e: Throwable): String = when (e) {
        is HttpException -> when (e.code()) {
            401, 403 -> "Authentication error. Try logging in again."
            404 -> "Not found on the server."
            413 -> "That is too large to send."
            429 -> "Too many requests. Wait a moment and try again."
            in 500..599 -> "Server error (${e.code()}). Try again later."
            else -> "Request failed (${e.code()}). Try again."
        }
        // Timeouts, TLS failures and unknown hosts are all IOExceptions, so the specific kinds come first.
        is SocketTimeoutException -> "Connection timed out. Try again."
        is SSLException -> "Secure connection failed. Try again on a different network."
        is IOException -> "Cannot reach server. Check your internet connection."
        else -> "Something went wrong. Try again."
    }
}
