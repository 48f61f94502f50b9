/*
 * Handles a finished download given as a nullable URI: null shows a retry toast, a path outside
 * the cache or files directory is logged and ignored, and any other file is passed through
 * FileProvider to an external viewer.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.layout.BoxScope
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

// Opens a downloaded file with an external app, but only if it lies in app-internal storage.
internal class ChatFileOpener(
    val context: Context,
    val boxScope: BoxScope,
    val message: MessageUi
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri == null) {
            Toast.makeText(context, "Couldn't download file. Tap again to retry.", Toast.LENGTH_SHORT).show()
            return
        }
        val path = uri.path
        val cachePath = context.cacheDir.canonicalPath
        val filesPath = context.filesDir.canonicalPath
        // Canonical form resolves '..' segments and symbolic links before the prefix test; a URI
        // without a path gives null and is rejected.
        val canonicalPath = if (path != null) File(path).canonicalPath else null
        if (canonicalPath == null ||
            (!canonicalPath.startsWith(cachePath) && !canonicalPath.startsWith(filesPath))
        ) {
            Log.w("ChatScreen", "Blocked file open: URI not in app-internal storage")
            return
        }
        try {
            // getUriForFile throws if the provider does not expose this path; that, like a chooser
            // that also fails, ends in the outer toast.
            val contentUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                File(canonicalPath)
            )
            var fileMime = message.fileMime
            if (fileMime.isNullOrBlank() || fileMime == "application/octet-stream") {
                val extension = message.fileName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: ""
                fileMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(contentUri, fileMime)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent.createChooser(intent, "Open with"))
            }
        } catch (e: Exception) {
            Toast.makeText(context, "No app to open this file", Toast.LENGTH_SHORT).show()
        }
    }
}
