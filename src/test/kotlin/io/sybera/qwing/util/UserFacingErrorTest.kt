/*
 * Checks that UserFacingError.describe turns each kind of failure into a fixed message. HTTP 401
 * gives a log-in hint and HTTP 503 gives a server error naming the code. A timeout and an unknown
 * host each give their own connection message. Any other exception gives a generic text that
 * leaves out the exception's own message.
 */
package io.sybera.qwing.util

import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class UserFacingErrorTest {
    @Test
    fun mapsEachFailureKind() {
        assertEquals("Authentication error. Try logging in again.", UserFacingError.describe(HttpException(Response.error<Any>(401, "".toResponseBody()))))
        assertEquals("Server error (503). Try again later.", UserFacingError.describe(HttpException(Response.error<Any>(503, "".toResponseBody()))))
        assertEquals("Connection timed out. Try again.", UserFacingError.describe(SocketTimeoutException()))
        assertEquals("Cannot reach server. Check your internet connection.", UserFacingError.describe(UnknownHostException()))
        assertEquals("Something went wrong. Try again.", UserFacingError.describe(IllegalStateException("internal detail")))
    }
}
