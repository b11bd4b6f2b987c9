package com.sellalin.brain

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * MediaBridge — copia immagini/video nella collezione multimediale, in una
 * cartella dedicata "DEVELOP".
 *
 * Scoped storage (API 29+): MediaStore.insert + copia dei bytes sorgente in
 * Pictures/DEVELOP (o Movies/DEVELOP per i video).
 *
 * Best-effort: ogni errore è ingoiato, l'app non crasha mai su I/O media.
 */
object MediaBridge {

    private fun guessMime(name: String): String {
        val n = name.lowercase()
        return when {
            n.endsWith(".mp4") -> "video/mp4"
            n.endsWith(".png") -> "image/png"
            n.endsWith(".webp") -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /**
     * Copia [path] nella collezione multimediale. [mimeIn] può essere
     * vuoto → indovinato dall'estensione. Instrada immagine vs video via MIME.
     */
    fun add(ctx: Context, path: String, mimeIn: String) {
        try {
            val src = File(path)
            // Missing files, directories and zero-length sources return early, so no empty entry
            // is ever added to the collection.
            if (!src.isFile || src.length() <= 0L) return
            // Only a blank mimeIn is guessed; any other value is used as given, even if it
            // disagrees with the file extension.
            val m = mimeIn.ifBlank { guessMime(src.name) }
            // Any MIME not starting with "video", including an unknown one, is routed to Pictures.
            val isVideo = m.startsWith("video")

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Path legacy (<29): copia diretta nei Pictures/Movies pubblici.
                @Suppress("DEPRECATION")
                val root = Environment.getExternalStoragePublicDirectory(
                    if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                )
                val dir = File(root, "DEVELOP").apply { mkdirs() }
                val out = File(dir, src.name)
                // A file with the same name already in DEVELOP is replaced rather than kept
                // alongside.
                src.copyTo(out, overwrite = true)
                val uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                          else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val vals = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, src.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, m)
                    @Suppress("DEPRECATION")
                    put(MediaStore.MediaColumns.DATA, out.absolutePath)
                }
                ctx.contentResolver.insert(uri, vals)
                return
            }

            // Android 10+: scoped storage, is_pending 1 → scrivi → 0.
            val collection = if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                             else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val relPath = if (isVideo) Environment.DIRECTORY_MOVIES + "/DEVELOP"
                          else Environment.DIRECTORY_PICTURES + "/DEVELOP"
            val vals = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, src.name)
                put(MediaStore.MediaColumns.MIME_TYPE, m)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                // While IS_PENDING is 1 the entry stays hidden from other apps, so none can read a
                // half-written file; it is set to 0 after the copy.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = ctx.contentResolver
            // If the insert is refused, nothing is written and no entry is left behind.
            val uri: Uri = resolver.insert(collection, vals) ?: return
            try {
                resolver.openOutputStream(uri)?.use { out -> src.inputStream().use { it.copyTo(out) } }
            } catch (e: Exception) {
                // A copy that fails partway leaves no half-written pending entry.
                resolver.delete(uri, null, null)
                throw e
            }
            try {
                vals.clear()
                vals.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, vals, null, null)
            } catch (_: Exception) {}
        } catch (_: Exception) {
            // best-effort: l'app resta funzionante anche se il media store rifiuta
        }
    }
}
