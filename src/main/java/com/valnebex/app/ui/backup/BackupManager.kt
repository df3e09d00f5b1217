/*
 * Moves the export made by MmkvManager to and from a document picked through the storage
 * framework, or a WebDAV URL stored in settings. Every public entry point runs on Dispatchers.IO
 * and returns a Result, so IO errors, HTTP errors and bad backup text all come back as failures
 * instead of thrown exceptions. Both restore paths pass the text through one restore step, which
 * turns an import failure into a fixed localized message.
 */
package com.valnebex.app.ui.backup

import android.content.Context
import android.net.Uri
import com.valnebex.app.R
import com.valnebex.app.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Backup and restore of all that MmkvManager keeps, to a picked document or a WebDAV URL. */
object BackupManager {
    /**
     * These three keys are also edited directly by the backup screen's fields.
     */
    const val PREF_WEBDAV_URL = "pref_backup_webdav_url"
    const val PREF_WEBDAV_USER = "pref_backup_webdav_user"
    const val PREF_WEBDAV_PASSWORD = "pref_backup_webdav_password"

    /**
     * Created on the first WebDAV call and reused for later ones.
     */
    private val client by lazy { OkHttpClient() }

    suspend fun backupToUri(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Mode "wt" truncates the document, so a shorter backup leaves no bytes of an older
            // file behind; a null stream throws and is caught by runCatching.
            context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(MmkvManager.exportBackup().toByteArray()) }
        }
    }

    suspend fun restoreFromUri(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        // Reads the whole document and decodes it as UTF-8 before importing.
        runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }
            .mapCatching { restore(context, it) }
    }

    suspend fun backupToWebDav(context: Context): Result<Unit> =
        webDav(context) { put(MmkvManager.exportBackup().toRequestBody("application/json".toMediaType())) }.map {}

    suspend fun restoreFromWebDav(context: Context): Result<Unit> =
        webDav(context) { get() }.mapCatching { restore(context, it) }

    /**
     * The import's own error is replaced by the fixed "not a backup" message.
     */
    private fun restore(context: Context, text: String) =
        MmkvManager.importBackup(text).getOrElse { throw IllegalArgumentException(context.getString(R.string.backup_not_a_backup)) }

    /** Sends the request [method] makes to the WebDAV URL of the settings, with basic auth: the reply's body. */
    private suspend fun webDav(context: Context, method: Request.Builder.() -> Request.Builder): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A missing or blank URL fails here, with the localized message, before any
                // request is made.
                val url = MmkvManager.decodeSettingsString(PREF_WEBDAV_URL).orEmpty().trim()
                require(url.isNotEmpty()) { context.getString(R.string.backup_webdav_url_missing) }
                // Empty user and password still produce an Authorization header.
                val auth = Credentials.basic(
                    MmkvManager.decodeSettingsString(PREF_WEBDAV_USER).orEmpty(),
                    MmkvManager.decodeSettingsString(PREF_WEBDAV_PASSWORD).orEmpty()
                )
                // method() applies the caller's verb, get or put, to the builder.
                val request = Request.Builder().url(url).header("Authorization", auth).method().build()
                client.newCall(request).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code} ${response.message}" }
                    // A reply without a body yields empty text, which is what restore then
                    // receives.
                    response.body?.string().orEmpty()
                }
            }
        }
}
