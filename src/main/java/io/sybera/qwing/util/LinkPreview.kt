/*
 * Holds a link's URL and domain, plus a nullable title, description and image URL.
 */
package io.sybera.qwing.util

data class LinkPreview(val url: String, val title: String?, val description: String?, val imageUrl: String?, val domain: String)
