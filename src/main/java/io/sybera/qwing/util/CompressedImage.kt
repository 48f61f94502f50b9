/*
 * Bundles an image's raw bytes with its MIME type and name.
 */
package io.sybera.qwing.util

data class CompressedImage(val bytes: ByteArray, val mime: String, val name: String)
