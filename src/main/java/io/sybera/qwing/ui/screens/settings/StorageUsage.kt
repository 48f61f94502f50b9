package io.sybera.qwing.ui.screens.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Approximate on-disk footprint of the three storage trees the app uses:
 *
 *  - **cache**: everything under [android.content.Context.getCacheDir].
 *  - **files**: everything under [android.content.Context.getFilesDir].
 *  - **db**: everything in the directory that holds the `qwing_db` database,
 *    so journal files next to the database are counted too.
 *
 * Every entry the walk visits is summed, directories included.
 *
 * Off-main dispatch: the walks block on disk.
 */
internal suspend fun SettingsViewModel.measureStorageUsage(): Triple<Long, Long, Long> =
    withContext(Dispatchers.IO) {
        // A missing directory yields only its root, whose length() is 0, so the total is 0.
        val cache = context.cacheDir.walkTopDown()
            .sumOf { it.length() }
        val files = context.filesDir.walkTopDown()
            .sumOf { it.length() }
        // The database may not have a parent directory yet; count nothing then.
        val dbBytes = run {
            // Counts every entry beside the database file, including any other databases stored
            // there.
            val parent = context.getDatabasePath("qwing_db").parentFile
            parent?.walkTopDown()
                ?.sumOf { it.length() }
                ?: 0L
        }
        // Triple has no names, so the order cache, files, db is the contract.
        Triple(cache, files, dbBytes)
    }
