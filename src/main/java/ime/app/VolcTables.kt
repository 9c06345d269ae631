package ime.app

import android.util.Log
import ime.asr.Http
import ime.asr.Json
import ime.asr.TableSync
import java.util.UUID

/**
 * The account-level Hotword (ASR Boosting) and Text Correction tables.
 *
 * Tables are created or updated through Volcengine's Create*Table and
 * Update*Table actions on /api/proxy/invoke/, authorized by the X-Api-Key
 * header.
 */
class VolcTables(
    private val apiKey: String,
    private val installId: String,
    private val base: String = BASE,
) {
    data class Table(val id: String, val name: String)

    /** Cover the vocabulary with one Boosting table, creating it or updating
     *  [existing]; returns the table when Volcengine accepted the upload,
     *  otherwise null. */
    fun syncVocabulary(terms: List<String>, existing: String?): Table? {
        return sync(
            action = "Boosting",
            version = "2022-08-30",
            name = TableSync.vocabularyTable(installId),
            file = TableSync.boostingFile(terms),
            existingId = existing,
        )
    }

    /** Cover the correction pairs with one Correction table, creating it or
     *  updating [existing]; returns the table when Volcengine accepted the
     *  upload, otherwise null. */
    fun syncCorrections(
        pairs: List<Pair<String, String>>,
        existing: String?,
    ): Table? {
        return sync(
            action = "Correct",
            version = "2023-10-30",
            name = TableSync.correctionsTable(installId),
            file = TableSync.correctFile(pairs),
            existingId = existing,
        )
    }

    private fun sync(
        action: String,
        version: String,
        name: String,
        file: String,
        existingId: String?,
    ): Table? {
        // No request is made when the key is blank or the file has no entries. The result is then
        // null, the same as a rejected upload.
        if (apiKey.isBlank() || TableSync.isEmpty(file)) return null
        // A null id means create. Otherwise the given table is replaced, and its id goes out under
        // idField.
        val method = if (existingId == null) "Create${action}Table" else "Update${action}Table"
        // The Boosting actions name their table fields apart from the others.
        val nameField = if (action == "Boosting") "BoostingTableName" else "TableName"
        val idField = if (action == "Boosting") "BoostingTableID" else "TableID"
        // linkedMapOf keeps insertion order, so the parts are sent as Action, Version, name, then
        // the id when present.
        val fields = linkedMapOf("Action" to method, "Version" to version, nameField to name)
        if (existingId != null) fields[idField] = existingId
        return try {
            // The boundary is a fixed prefix plus 32 hex digits of a random UUID, new for each
            // request. It must not occur inside any field value or the file, or the body would be
            // split there.
            val boundary = "----elder" + UUID.randomUUID().toString().replace("-", "")
            // The action appears twice: appended to the query after Action=, and as the Action
            // form field.
            val resp = Http.postBytes(
                base + method, multipart(boundary, fields, file),
                headers = mapOf(
                    "Accept" to "*/*",
                    "Content-Type" to "multipart/form-data; boundary=$boundary",
                    "X-Api-Key" to apiKey,
                ),
                timeoutMs = 20_000,
            )
            if (resp.code !in 200..299) {
                Log.w(TAG, "$method failed ${resp.code}: ${resp.body.take(200)}")
                return null
            }
            // A 2xx reply that lacks the id key still counts as a failure.
            val id = idOf(resp.body, action) ?: return null
            Log.i(TAG, "$method ok, ${file.lines().size} entries")
            Table(id, name)
        } catch (e: Exception) {
            // Any exception, including a timeout after 20 s, is logged and reported as null, so
            // callers only ever see a Table or null.
            Log.w(TAG, "$method threw", e)
            null
        }
    }

    private fun idOf(body: String, action: String): String? {
        // The response key differs from the request field for the Correct action: the request
        // sends TableID, but the new id is read back as CorrectTableID.
        val key = if (action == "Boosting") "BoostingTableID" else "CorrectTableID"
        return Json.stringValue(body, key)
    }

    /** A multipart body carrying the text fields and the table file as the
     *  "File" part, encoded as UTF-8. */
    private fun multipart(
        boundary: String,
        fields: Map<String, String>,
        file: String,
    ): ByteArray {
        val sb = StringBuilder()
        for ((k, v) in fields) {
            sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n")
                .append(v).append("\r\n")
        }
        // The file part always comes last, followed by the closing boundary with its trailing
        // "--".
        sb.append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"File\"; filename=\"t.txt\"\r\n")
            .append("Content-Type: text/plain\r\n\r\n")
            .append(file).append("\r\n")
            .append("--").append(boundary).append("--\r\n")
        // Field values and the file are both encoded as UTF-8, yet the file part's Content-Type
        // names no charset.
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private companion object {
        private const val TAG = "ElderTables"
        private const val BASE = "https://openspeech.bytedance.com/api/proxy/invoke/?Action="
    }
}
