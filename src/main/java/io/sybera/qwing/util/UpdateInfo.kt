package io.sybera.qwing.util

/**
 * One published build, as the update manifest at BuildConfig.UPDATE_MANIFEST_URL describes it;
 * [url] is where the user downloads it.
 */
data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val notes: String?)
