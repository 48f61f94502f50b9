package io.sybera.qwing.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Finds links in message text and reads a page's preview (Open Graph tags, else its <title> and
 * meta description) with a plain HTML fetch.
 */
object LinkPreviewExtractor {
    /** An http(s) link up to the next whitespace; callers trim trailing punctuation themselves. */
    val URL_PATTERN: Pattern = Pattern.compile("https?://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE)

    // Only the head of a page is needed, so no more than this is read.
    private const val MAX_HTML_BYTES = 256L * 1024

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    private val META_TAG = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val ATTRIBUTE = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
    private val TITLE_TAG = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)

    /** Null when the page cannot be fetched, is not HTML, or names neither a title nor a description. */
    suspend fun extractPreview(url: String): LinkPreview? = withContext(Dispatchers.IO) {
        val pageUrl = url.toHttpUrlOrNull() ?: return@withContext null
        val html = runCatching {
            client.newCall(Request.Builder().url(pageUrl).build()).execute().use { response ->
                val type = response.body?.contentType()
                if (!response.isSuccessful || type == null || type.subtype != "html") null
                else response.peekBody(MAX_HTML_BYTES).string()
            }
        }.getOrNull() ?: return@withContext null

        // property (og:) or name (description) -> content; the first tag of each key wins.
        val meta = HashMap<String, String>()
        META_TAG.findAll(html).forEach { tag ->
            val attrs = ATTRIBUTE.findAll(tag.value).associate { it.groupValues[1].lowercase() to it.groupValues[2] + it.groupValues[3] }
            val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: return@forEach
            attrs["content"]?.let { meta.putIfAbsent(key, decode(it)) }
        }
        val title = meta["og:title"] ?: TITLE_TAG.find(html)?.groupValues?.get(1)?.let(::decode)
        val description = meta["og:description"] ?: meta["description"]
        if (title.isNullOrBlank() && description.isNullOrBlank()) return@withContext null
        LinkPreview(
            url = url,
            title = title?.takeIf { it.isNotBlank() },
            description = description?.takeIf { it.isNotBlank() },
            // A relative image path is resolved against the page.
            imageUrl = meta["og:image"]?.let { pageUrl.resolve(it)?.toString() },
            domain = pageUrl.host.removePrefix("www."),
        )
    }

    private fun decode(text: String): String = text.trim()
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&amp;", "&")
}
