/*
 * Downloads a verified release to the file its manifest names, resuming an earlier partial
 * download when the server allows it, then records the release as pending. The manifest from
 * OnlineUpdater.verify gives the size and the download URL, and it is the reference for every
 * matches check. Bytes stream from an OkHttp call into a ".partial" sibling file. That file is
 * checked against the manifest and only then renamed into place. While bytes are copied, progress
 * is published through mutableState as a percentage.
 */
package com.pelrobex.app.account

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal suspend fun OnlineUpdater.downloadRelease(release: ReleaseView) {
    coroutineScope {
        val manifest = OnlineUpdater.verify(release)
        val file = fileFor(manifest)
        if (!OnlineUpdater.matches(file, manifest)) {
            val partial = File(file.path + ".partial")
            // A partial file that has reached the full size but still does not match can't be
            // completed, so it is deleted and the download restarts from zero.
            if (partial.length() >= manifest.getLong("size") && !OnlineUpdater.matches(partial, manifest)) partial.delete()
            if (!OnlineUpdater.matches(partial, manifest)) {
                val offset = partial.length()
                // Only the first occurrence of the host prefix is rewritten, and the rest of the
                // path is kept.
                val url = manifest.getString("downloadUrl").replaceFirst("https://www.downloads-a.example/", "https://www.downloads-b.example/")
                // Resume from the bytes already on disk
                val request = Request.Builder().url(url)
                    .apply { if (offset > 0) header("Range", "bytes=$offset-") }
                    .build()
                // Redirects are turned off, so any redirect response falls into the failure branch
                // below.
                val client = OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .callTimeout(15L, TimeUnit.MINUTES)
                    .build()
                val call = client.newCall(request)
                // Cancels the blocking call when this coroutine is cancelled
                val abort = launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } catch (error: Throwable) { call.cancel(); throw error } }
                try {
                    call.execute().use { response ->
                        val total = manifest.getLong("size")
                        // The download resumes only on a 206 whose range starts at our offset and
                        // ends at the manifest size, for example "bytes 1000-4999/5000". A 200
                        // carries the whole file, so the partial file is overwritten from zero.
                        val committed = when {
                            response.code == 206 && offset > 0 && response.header("Content-Range")
                                ?.let { it.startsWith("bytes $offset-") && it.endsWith("/$total") } == true -> offset
                            response.code == 200 -> 0L
                            else -> error("UpdateDownloadFailed")
                        }
                        val body = response.body ?: error("UpdateDownloadFailed")
                        FileOutputStream(partial, committed > 0).use { output -> body.byteStream().use { input ->
                            var copied = committed
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                ensureActive()
                                val read = input.read(buffer); if (read < 0) break
                                copied += read
                                // Stops before writing if the server sends more bytes than the
                                // manifest allows.
                                if (copied > total) error("UpdateDownloadFailed")
                                output.write(buffer, 0, read)
                                // For example, 2500 of 5000 bytes gives a progress of 50.
                                mutableState.value = mutableState.value.copy(progress = (copied * 100 / total).toInt())
                            }
                        } }
                    }
                } finally {
                    // Releases the watcher coroutine and the client's threads and connections on
                    // success, on failure and on cancellation.
                    abort.cancel(); client.dispatcher.executorService.shutdown(); client.connectionPool.evictAll()
                }
            }
            // A file that fails the final check is removed, so the next attempt starts fresh.
            if (!OnlineUpdater.matches(partial, manifest)) { partial.delete(); error("UpdateVerificationFailed") }
            if (!partial.renameTo(file)) error("UpdateDownloadFailed")
        }
        val record = JSONObject().put("manifest", release.manifest).put("signature", release.signature).toString()
        // Because the record is fully written before the rename, pending.json is only ever
        // replaced by a complete record.
        val staging = File(directory, "pending.new").apply { writeText(record) }
        check(staging.renameTo(File(directory, "pending.json")))
    }
}
