/*
 * Runs a JSON request protocol over Android SQLite databases and always answers with a JSON
 * envelope carrying either a result or an error code. execute parses and size-checks each request,
 * then dispatch routes it by op to open, remove, query, batch or close. Open connections live in a
 * map keyed by a random UUID handle, with at most one per scope, and each scope maps to a
 * SHA-256-named file under root. A client must call open first, which runs migrations up to
 * targetVersion, and then pass the returned handle to query, batch or close. Each batch bumps a
 * commit_version counter that both batch and query report.
 */
package uts.sdk.modules.geekseekImStorage

import android.database.Cursor
import android.database.sqlite.SQLiteBlobTooBigException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteProgram
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import android.database.sqlite.SQLiteTableLockedException
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OperationCanceledException
import io.dcloud.uts.numberEquals
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ImSQLiteEngine(private val root: File) {
    private data class Connection(val db: SQLiteDatabase, val scope: String)
    /**
     * Keyed by handle. The stored scope is used to allow one connection per scope and to block
     * remove while a scope is open.
     */
    private val connections = mutableMapOf<String, Connection>()
    /**
     * Used only to post the five-second query cancellation timer.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The constructor throws StorageFailure("IO") when root is missing and cannot be created, or
     * is not a directory.
     */
    init { if ((!root.exists() && !root.mkdirs()) || !root.isDirectory) fail("IO") }

    /**
     * Catches every Exception and turns it into an error envelope. id is captured before
     * validation so errors can echo it; if parsing fails first, the reply carries an empty id.
     */
    fun execute(json: String): String {
        var id = ""
        return try {
            // 4 shl 20 is 4 MiB of UTF-8 bytes, checked before any parsing.
            requireValue(json.toByteArray().size <= 4 shl 20)
            val r = JSONObject(json); id = r.getString("id")
            // Protocol version must be exactly 1. A missing "v" throws JSONException, which maps
            // to INVALID_REQUEST.
            requireValue(id.isNotEmpty() && id.length <= 128 && integer(r["v"]) == 1L)
            finish(JSONObject().put("v", 1).put("id", id).put("ok", true).put("result", dispatch(r)), id)
        } catch (e: Exception) { finish(error(id, errorCode(e)), id) }
    }
    /**
     * 8 shl 20 is 8 MiB. An oversized success reply is replaced by a RESULT_LIMIT error.
     */
    private fun finish(x: JSONObject, id: String): String { val s = x.toString(); return if (s.toByteArray().size > 8 shl 20) error(id, "RESULT_LIMIT").toString() else s }
    private fun fail(code: String): Nothing = throw StorageFailure(code)
    private fun requireValue(v: Boolean) { if (!v) fail("INVALID_REQUEST") }
    private fun error(id: String, code: String) = JSONObject().put("v", 1).put("id", id).put("ok", false).put("error", JSONObject().put("code", code))
    /**
     * The specific SQLite subclasses must stay above the SQLiteException branch or they would all
     * become SQL_ERROR. Anything unrecognised maps to IO.
     */
    private fun errorCode(e: Exception): String = when (e) {
        is StorageFailure -> e.code
        is SQLiteConstraintException -> "CONSTRAINT"
        is SQLiteDatabaseCorruptException -> "CORRUPT"
        is SQLiteDatabaseLockedException, is SQLiteTableLockedException -> "BUSY"
        is SQLiteFullException -> "FULL"
        is SQLiteBlobTooBigException -> "RESULT_LIMIT"
        is SQLiteDiskIOException, is SQLiteCantOpenDatabaseException, is SQLiteReadOnlyDatabaseException -> "IO"
        is OperationCanceledException -> "CANCELLED"
        is SQLiteException -> "SQL_ERROR"
        is JSONException, is IllegalArgumentException -> "INVALID_REQUEST"
        else -> "IO"
    }
    // Non-negative whole number no larger than max (defaults to JS MAX_SAFE_INTEGER).
    private fun integer(v: Any?, max: Long = 9007199254740991L): Long {
        requireValue(v is Number); val d = (v as Number).toDouble()
        // The whole-number test accepts 3.0 as 3 but rejects 2.5 and -1.
        requireValue(!d.isInfinite() && !d.isNaN() && d >= 0 && d <= max && d == d.toLong().toDouble())
        return d.toLong()
    }
    private fun scope(v: String): String {
        requireValue(v.toByteArray().size <= 4096)
        val a = JSONArray(v); requireValue(a.length() == 3)
        // Elements 0 and 1 must be non-empty strings of at most 256 chars with no whitespace or
        // control chars. Element 2 must be 26 lowercase letters or digits. The raw text is
        // returned unchanged, so JSON that differs only in spacing yields a different file and
        // scope_key.
        for (i in 0..1) { requireValue(a.get(i) is String); val s = a.getString(i); requireValue(s.isNotEmpty() && s.length <= 256 && s.none { it.isWhitespace() || it.isISOControl() }) }
        requireValue(a.get(2) is String && Regex("^[a-z0-9]{26}$").matches(a.getString(2)))
        return v
    }
    // Database file named by the SHA-256 of the scope, kept inside root.
    private fun file(scope: String): File { val b = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray()); val n = b.joinToString("") { "%02x".format(it.toInt() and 255) } + ".sqlite"; val f = File(root, n); if (f.canonicalFile.parentFile != root.canonicalFile || f.canonicalFile.name != n) fail("IO"); return f }

    // Rejects multiple statements, comments and access to the internal table; only allows the statement kinds permitted for the operation.
    private fun sql(v: String, kind: String): String {
        // Case-insensitive. It bans semicolons, NUL, both comment styles and the whole word
        // _im_database, up to 32768 chars.
        requireValue(v.length <= 32768 && !Regex("""[;\u0000]|--|/\*|\b_im_database\b""", RegexOption.IGNORE_CASE).containsMatchIn(v))
        // "query" allows SELECT and "batch" allows INSERT/UPDATE/DELETE. Any other kind
        // (migrations) allows only the listed DDL, UPDATE, and INSERT INTO ImOutbox_v8. Whitespace
        // must follow the keyword.
        requireValue(when(kind) { "query" -> "^\\s*SELECT\\s"; "batch" -> "^\\s*(INSERT|UPDATE|DELETE)\\s"; else -> """^\s*(CREATE (UNIQUE )?(TABLE|INDEX)|ALTER TABLE|DROP (TABLE|INDEX)|UPDATE|INSERT INTO ImOutbox_v8)\s""" }.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(v))
        return v
    }
    // Counts anonymous '?' placeholders outside quotes; named or numbered parameters and quoted identifiers are rejected.
    private fun parameterCount(sql: String): Int {
        // q holds the currently open quote character, or null when outside quotes.
        var i = 0; var q: Char? = null; var n = 0
        while (i < sql.length) {
            val c = sql[i]
            // A doubled quote inside a literal is an escaped quote, so 'it''s' stays one literal:
            // the second quote is skipped and q stays set.
            if (q != null) { if (c == q) { if (i + 1 < sql.length && sql[i + 1] == q) i++ else q = null } }
            else when (c) {
                '\'', '"' -> q = c
                '?' -> { requireValue(i + 1 == sql.length || !sql[i + 1].isDigit()); n++ }
                '$', ':', '@', '[', ']', '`' -> fail("INVALID_REQUEST")
            }
            i++
        }
        // An unterminated quote is rejected.
        requireValue(q == null); return n
    }
    private fun bind(program: SQLiteProgram, params: JSONArray) {
        // At most 900 parameters. More than 512 KiB of serialized params gives RESULT_LIMIT.
        requireValue(params.length() <= 900)
        if (params.toString().toByteArray().size > 512 shl 10) fail("RESULT_LIMIT")
        // Indexes are 1-based. Whole-valued numbers bind as longs (4.0 becomes 4) and others as
        // doubles. Magnitudes above 2^53−1, booleans and nested values fail with VALUE_RANGE.
        for (i in 0 until params.length()) { val v = params.get(i); val k = i + 1
            if (numberEquals(v, JSONObject.NULL)) program.bindNull(k)
            else if (v is String) program.bindString(k, v)
            else if (v is Number) { val d = v.toDouble(); if (d.isInfinite() || d.isNaN() || abs(d) > 9007199254740991.0) fail("VALUE_RANGE"); val l = d.toLong(); if (d == l.toDouble()) program.bindLong(k, l) else program.bindDouble(k, d) }
            else fail("VALUE_RANGE")
        }
    }
    private fun write(db: SQLiteDatabase, sql: String, params: JSONArray = JSONArray()): Int {
        // The placeholder count must equal the params length.
        requireValue(parameterCount(sql) == params.length())
        // Returns the number of rows changed; the statement is closed afterwards.
        db.compileStatement(sql).use { s -> bind(s, params); return s.executeUpdateDelete() }
    }
    private fun scalar(db: SQLiteDatabase, sql: String): Long = db.compileStatement(sql).use { it.simpleQueryForLong() }
    /**
     * Commits only when body returns. An exception skips setTransactionSuccessful, so
     * endTransaction rolls back.
     */
    private fun <T> transaction(db: SQLiteDatabase, body: () -> T): T { db.beginTransactionNonExclusive(); try { val r = body(); db.setTransactionSuccessful(); return r } finally { db.endTransaction() } }

    private fun dispatch(r: JSONObject): JSONObject {
        val op = r.getString("op")
        if (op == "open") return open(r)
        // Refuses while the scope is open. Deletes the database file and its journal, WAL and SHM
        // siblings; missing files are not an error.
        if (op == "remove") { val s = scope(r.getString("scope")); if (connections.values.any { it.scope == s }) fail("SCOPE_BUSY"); val f = file(s); for (p in listOf("", "-journal", "-wal", "-shm")) File(f.path + p).let { if (it.exists() && !it.delete()) fail("IO") }; return JSONObject() }
        // Every other op needs a live handle, so a closed or unknown handle gives CLOSED.
        val h = r.getString("handle"); val c = connections[h] ?: fail("CLOSED")
        // After close the handle is removed, so later use gives CLOSED.
        return when (r.getString("op")) { "query" -> query(c.db, r); "batch" -> batch(c.db, r); "close" -> { c.db.close(); connections.remove(h); JSONObject() }; else -> fail("INVALID_REQUEST") }
    }
    private fun open(r: JSONObject): JSONObject {
        val s = scope(r.getString("scope"))
        // targetVersion must be 1..1000, and exactly that many migrations must be supplied.
        val target = integer(r["targetVersion"], 1000).toInt(); val m = r.getJSONArray("migrations")
        requireValue(target > 0 && m.length() == target)
        // Migration i must declare version i+1 and hold 1..2000 statements. All are vetted before
        // any file is opened.
        for (i in 0 until target) { val item = m.getJSONObject(i); val st = item.getJSONArray("statements"); requireValue(integer(item["version"]) == (i + 1).toLong() && st.length() in 1..2000); for (k in 0 until st.length()) sql(st.getString(k), "migration") }
        if (connections.values.any { it.scope == s }) fail("SCOPE_BUSY")
        // At most 16 connections can be open at once.
        if (connections.size >= 16) fail("BUSY")
        // The corruption handler raises CORRUPT.
        val db = SQLiteDatabase.openDatabase(file(s).path, null, SQLiteDatabase.CREATE_IF_NECESSARY) { fail("CORRUPT") }
        try {
            db.rawQuery("PRAGMA journal_mode=DELETE", null).use { it.moveToFirst() }
            db.execSQL("PRAGMA synchronous=FULL"); db.execSQL("PRAGMA foreign_keys=ON"); db.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }; db.rawQuery("PRAGMA busy_timeout=5000", null).use { it.moveToFirst() }
            transaction(db) {
                // A database newer than target gives SCHEMA_TOO_NEW.
                val v = scalar(db, "PRAGMA user_version"); if (v > target) fail("SCHEMA_TOO_NEW"); if (v < 0) fail("CORRUPT")
                // A fresh database must be empty before the bookkeeping table is created.
                if (v == 0L) { if (scalar(db, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'") != 0L) fail("CORRUPT"); db.execSQL("CREATE TABLE _im_database (id INTEGER PRIMARY KEY CHECK(id=1), scope_key TEXT NOT NULL, commit_version INTEGER NOT NULL)"); write(db, "INSERT INTO _im_database VALUES (1, ?, 0)", JSONArray().put(s)) }
                // The stored scope_key must equal this scope, or open fails with SCOPE_MISMATCH.
                db.rawQuery("SELECT scope_key FROM _im_database WHERE id=1", null).use { if (!it.moveToFirst() || it.getString(0) != s) fail("SCOPE_MISMATCH") }
                // Continues from the stored version. For example, v=2 and target=4 runs array
                // indexes 2 and 3, setting user_version to 3 then 4. Any failure becomes
                // MIGRATION_FAILED and the whole transaction rolls back.
                for (i in v.toInt() until target) { try { val st = m.getJSONObject(i).getJSONArray("statements"); for (k in 0 until st.length()) db.execSQL(st.getString(k)); db.execSQL("PRAGMA user_version=${i + 1}") } catch (e: Exception) { fail("MIGRATION_FAILED") } }
            }
            // The handle is registered only after migrations commit. A later failure closes db in
            // the catch.
            val h = UUID.randomUUID().toString(); connections[h] = Connection(db, s)
            val ver = db.compileStatement("SELECT sqlite_version()").use { it.simpleQueryForString() }
            return JSONObject().put("handle", h).put("schemaVersion", target).put("sqliteVersion", ver)
        } catch (e: Exception) { db.close(); throw e }
    }
    private fun query(db: SQLiteDatabase, r: JSONObject): JSONObject {
        val st = r.getJSONObject("statement"); val s = sql(st.getString("sql"), "query"); val p = st.getJSONArray("params"); requireValue(parameterCount(s) == p.length())
        // maxRows must be 1..2000.
        val max = integer(r["maxRows"], 2000).toInt(); requireValue(max > 0)
        // Cancels the query if it runs longer than five seconds.
        val cancel = CancellationSignal(); val timer = Runnable { cancel.cancel() }; main.postDelayed(timer, 5000)
        // Rows and commitVersion are read in one transaction, so they describe the same state.
        try { return transaction(db) {
            val rows = JSONArray(); var bytes = 0
            // The factory binds params into the compiled query before the cursor is built, so
            // selectionArgs stay empty.
            db.rawQueryWithFactory({ _, driver, edit, query -> bind(query, p); SQLiteCursor(driver, edit, query) }, s, arrayOf(), "", cancel).use { cursor ->
                requireValue(cursor.columnNames.toSet().size == cursor.columnCount)
                // A row beyond max fails the query rather than being dropped.
                while (cursor.moveToNext()) { if (rows.length() >= max) fail("RESULT_LIMIT")
                    val o = JSONObject(); for (i in 0 until cursor.columnCount) {
                        val value: Any = when(cursor.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                            // Integers must lie within ±(2^53−1). Blobs fall to the else branch
                            // and fail with VALUE_RANGE.
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i).also { if (it < -9007199254740991L || it >= 9007199254740992L) fail("VALUE_RANGE") }
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i).also { if (it.isInfinite() || it.isNaN() || abs(it) > 9007199254740991.0) fail("VALUE_RANGE") }
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                            else -> fail("VALUE_RANGE")
                        }
                        // Duplicate column names were rejected above, so put never overwrites a
                        // value.
                        o.put(cursor.getColumnName(i), value)
                    }
                    // Each row may be at most 512 KiB and all rows together at most 8 MiB.
                    val n = o.toString().toByteArray().size; if (n > 512 shl 10) fail("RESULT_LIMIT"); bytes += n; if (bytes > 8 shl 20) fail("RESULT_LIMIT"); rows.put(o)
                }
            }
            JSONObject().put("rows", rows).put("commitVersion", scalar(db, "SELECT commit_version FROM _im_database WHERE id=1").toString())
        } } finally { main.removeCallbacks(timer) }
    }
    private fun batch(db: SQLiteDatabase, r: JSONObject): JSONObject {
        // A batch holds 1..500 statements.
        val a = r.getJSONArray("statements"); requireValue(a.length() in 1..500)
        return transaction(db) {
            // An expectedChanges mismatch gives CONFLICT and rolls back the whole batch.
            val changes = JSONArray(); for (i in 0 until a.length()) { val st = a.getJSONObject(i); val s = sql(st.getString("sql"), "batch"); val changed = write(db, s, st.getJSONArray("params")); if (st.has("expectedChanges") && integer(st["expectedChanges"]) != changed.toLong()) fail("CONFLICT"); changes.put(changed) }
            // Prevents the increment below from overflowing.
            if (scalar(db, "SELECT commit_version FROM _im_database WHERE id=1") == Long.MAX_VALUE) fail("VALUE_RANGE")
            // Every successful batch adds one, even when no rows changed.
            db.execSQL("UPDATE _im_database SET commit_version=commit_version+1 WHERE id=1")
            JSONObject().put("changes", changes).put("commitVersion", scalar(db, "SELECT commit_version FROM _im_database WHERE id=1").toString())
        }
    }
}
