/*
 * Starts QwingServerStub on a free port, points the "qwing.server" system property at it, and
 * checks UpdateChecker against two manifests in turn. A manifest whose version code is the running
 * build's plus one is offered with that code and its url. A manifest equal to the running build
 * gives null. The finally block clears the property and stops the server even when an assertion
 * fails.
 */
package io.sybera.qwing.util

import io.sybera.qwing.BuildConfig
import io.sybera.qwing.stubs.server.QwingServerStub
import io.sybera.qwing.stubs.server.UpdateManifest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateCheckerTest {
    @Test
    fun offersOnlyANewerBuild() = runBlocking {
        val server = QwingServerStub.start(0)
        try {
            System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
            val checker = UpdateChecker()
            server.updateManifest = UpdateManifest(BuildConfig.VERSION_CODE + 1, "1.0.1", "https://example.invalid/qwing.apk", "Fixes")
            val update = checker.checkForUpdate()
            assertEquals(BuildConfig.VERSION_CODE + 1, update?.versionCode)
            assertEquals("https://example.invalid/qwing.apk", update?.url)

            server.updateManifest = UpdateManifest(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "https://example.invalid/qwing.apk")
            assertNull(checker.checkForUpdate())
        } finally {
            System.clearProperty("qwing.server")
            server.stop()
        }
    }
}
