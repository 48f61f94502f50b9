package io.sybera.qwing.util

import android.os.Build
import java.io.File

/**
 * Advisory root check: a build signed with test keys, or an su binary / root manager in one of
 * the usual places. A hidden root passes as not rooted.
 */
object RootDetector {
    private val ROOT_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
        "/vendor/bin/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/system/app/Superuser.apk", "/data/adb/magisk",
    )

    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || ROOT_PATHS.any { File(it).exists() }
}
