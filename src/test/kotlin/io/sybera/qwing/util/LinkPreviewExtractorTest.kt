/*
 * Serves one HTML page at /post from a JDK HttpServer on a free loopback port and runs it through
 * LinkPreviewExtractor. The URL is found in message text with URL_PATTERN and the sentence's
 * closing full stop is trimmed. The expected preview prefers og:title over <title> and decodes
 * &amp;. It reads a description meta written with single quotes and content before name, resolves
 * the relative og:image against the page's origin, and gives the host.
 */
package io.sybera.qwing.util

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

class LinkPreviewExtractorTest {
    @Test
    fun previewsALocalPage() = runBlocking {
        val page = """<html><head><title>Fallback</title>
            <meta property="og:title" content="Qwing &amp; friends">
            <meta content='A page about things' name='description'>
            <meta property="og:image" content="/img/card.png"></head><body>hi</body></html>""".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/post") { ex ->
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val text = "look at $base/post."
            val matcher = LinkPreviewExtractor.URL_PATTERN.matcher(text)
            matcher.find()
            val preview = LinkPreviewExtractor.extractPreview(matcher.group().trimEnd('.'))
            assertEquals(LinkPreview("$base/post", "Qwing & friends", "A page about things", "$base/img/card.png", "127.0.0.1"), preview)
        } finally {
            // stop(0) shuts the server down without waiting, and runs in finally so a failed
            // assertion still frees the port.
            server.stop(0)
        }
    }
}
