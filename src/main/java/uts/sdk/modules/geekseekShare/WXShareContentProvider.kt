/*
 * Exposes local files and content URIs to callers through opaque tokens, using a read-only content
 * provider. registerShareUri resolves a display name, MIME type and size once. It stores them in a
 * process-wide concurrent map under a new token and returns a content URI whose last path segment
 * is that token. Later queries and opens on that URI look the token up in the same map, answer
 * from the cached entry, and open the source only when a descriptor is requested. An entry lasts
 * until trimming evicts it or the process ends.
 */
package uts.sdk.modules.geekseekShare

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

class WXShareContentProvider : ContentProvider() {
	/**
	 * A size of -1 means unknown, and createdAt decides which entries are evicted first.
	 */
	data class ShareEntry(
		val sourcePath: String,
		val displayName: String,
		val mimeType: String,
		val size: Long,
		val createdAt: Long
	)

	override fun onCreate(): Boolean {
		return true
	}

	override fun getType(uri: Uri): String {
		return resolveEntry(uri).mimeType
	}

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
		val entry = resolveEntry(uri)
		// Without a projection only the name and size columns are returned, and any unrecognised
		// column is filled with null.
		val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
		val cursor = MatrixCursor(columns)
		val values = arrayOfNulls<Any>(columns.size)

		for ((index, column) in columns.withIndex()) {
			values[index] = when (column) {
				OpenableColumns.DISPLAY_NAME -> entry.displayName
				// An unknown size (-1) is reported as null rather than as a negative length.
				OpenableColumns.SIZE -> if (entry.size >= 0) entry.size else null
				else -> null
			}
		}

		cursor.addRow(values)
		return cursor
	}

	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		return null
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
		return 0
	}

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
		return 0
	}

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
		// Modes such as "rw" also pass this check, but the source is opened read-only below either
		// way.
		if (!mode.contains("r")) {
			throw FileNotFoundException("write mode is not supported: $mode")
		}

		val entry = resolveEntry(uri)
		return openSourceDescriptor(entry)
	}

	override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
		val entry = resolveEntry(uri)
		// openFile resolves the token again and applies the mode check, so a bad token or a
		// write-only mode fails here the same way.
		val descriptor = openFile(uri, mode)
		val length = if (entry.size >= 0) entry.size else AssetFileDescriptor.UNKNOWN_LENGTH
		return AssetFileDescriptor(descriptor, 0, length)
	}

	companion object {
		private const val MAX_SHARE_ENTRIES = 32
		/**
		 * Shared by every provider instance and every registration in the process, keyed by token.
		 */
		private val shareEntries = ConcurrentHashMap<String, ShareEntry>()

		@JvmStatic
		fun registerShareUri(
			context: Context,
			sourcePath: String,
			displayNameHint: String = "",
			mimeTypeHint: String = ""
		): Uri {
			// Trimming before the insert keeps the map at 32 entries after it: with 32 present,
			// one is evicted, leaving 31, and the new entry makes 32.
			trimEntries()
			val entry = buildShareEntry(context, sourcePath, displayNameHint, mimeTypeHint)
			// The timestamp plus a random UUID gives repeated registrations of the same path
			// distinct tokens and URIs.
			val token = buildToken()
			shareEntries[token] = entry

			return Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(getAuthority(context))
				.appendPath(token)
				.build()
		}

		private fun buildToken(): String {
			return "share-${System.currentTimeMillis()}-${UUID.randomUUID()}"
		}

		// Drops the oldest entries so that one slot is free for the next registration.
		private fun trimEntries() {
			if (shareEntries.size < MAX_SHARE_ENTRIES) {
				return
			}

			// Sorts a snapshot by creation time; if concurrent registrations pushed the map to 33,
			// this takes 33 - 32 + 1 = 2 oldest tokens.
			val stale = shareEntries.entries
				.sortedBy { it.value.createdAt }
				.take(shareEntries.size - MAX_SHARE_ENTRIES + 1)
				.map { it.key }

			for (token in stale) {
				shareEntries.remove(token)
			}
		}

		private fun getAuthority(context: Context): String {
			// Derived from the package name, so each app embedding this code gets its own
			// authority.
			return "${context.packageName}.geekseek.share.provider"
		}

		private fun buildShareEntry(
			context: Context,
			sourcePath: String,
			displayNameHint: String,
			mimeTypeHint: String
		): ShareEntry {
			// A name reported by the source provider wins over the hint; the hint is used only
			// when the source gives none.
			val displayName = resolveSourceDisplayName(context, sourcePath) ?: resolveDisplayName(sourcePath, displayNameHint)
			// Precedence is hint, then the source provider's type, then a guess from the display
			// name, then octet-stream.
			val mimeType = resolveMimeType(context, sourcePath, mimeTypeHint, displayName)
			val size = resolveSize(context, sourcePath)
			return ShareEntry(
				sourcePath = sourcePath,
				displayName = displayName,
				mimeType = mimeType,
				size = size,
				createdAt = System.currentTimeMillis()
			)
		}

		private fun resolveSourceDisplayName(context: Context, sourcePath: String): String? {
			if (sourcePath.startsWith("content://")) {
				val sourceUri = Uri.parse(sourcePath)
				context.contentResolver.query(sourceUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
					if (cursor.moveToFirst()) {
						val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
						if (index >= 0) {
							val name = cursor.getString(index)
							if (!name.isNullOrBlank()) {
								return name
							}
						}
					}
				}
			}
			return null
		}

		private fun resolveDisplayName(sourcePath: String, displayNameHint: String): String {
			if (displayNameHint.isNotBlank()) {
				return displayNameHint
			}

			val fileName = File(normalizeLocalPath(sourcePath)).name
			return if (fileName.isNotBlank()) fileName else "shared-file"
		}

		private fun resolveMimeType(
			context: Context,
			sourcePath: String,
			mimeTypeHint: String,
			displayName: String
		): String {
			if (mimeTypeHint.isNotBlank()) {
				return mimeTypeHint
			}

			if (sourcePath.startsWith("content://")) {
				val sourceType = context.contentResolver.getType(Uri.parse(sourcePath))
				if (!sourceType.isNullOrBlank()) {
					return sourceType
				}
			}

			// The guess uses only the name's extension, e.g. "photo.png" gives "image/png".
			return URLConnection.guessContentTypeFromName(displayName) ?: "application/octet-stream"
		}

		private fun resolveSize(context: Context, sourcePath: String): Long {
			if (sourcePath.startsWith("content://")) {
				val sourceUri = Uri.parse(sourcePath)
				context.contentResolver.query(sourceUri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
					if (cursor.moveToFirst()) {
						val index = cursor.getColumnIndex(OpenableColumns.SIZE)
						if (index >= 0 && !cursor.isNull(index)) {
							return cursor.getLong(index)
						}
					}
				}

				// Content URIs that report no size stay at -1, with no file-based fallback.
				return -1
			}

			val file = File(normalizeLocalPath(sourcePath))
			return if (file.exists()) file.length() else -1
		}

		private fun normalizeLocalPath(path: String): String {
			// Only the scheme is stripped; percent-escapes in the path are left as they are.
			return if (path.startsWith("file://")) path.removePrefix("file://") else path
		}
	}

	private fun resolveEntry(uri: Uri): ShareEntry {
		// registerShareUri appends exactly one path segment, so the last segment is the token.
		val token = uri.lastPathSegment ?: throw FileNotFoundException("share token missing")
		return shareEntries[token] ?: throw FileNotFoundException("share entry missing: $token")
	}

	private fun openSourceDescriptor(entry: ShareEntry): ParcelFileDescriptor {
		// The context is null until the provider is attached.
		val providerContext = context ?: throw FileNotFoundException("provider context unavailable")

		if (entry.sourcePath.startsWith("content://")) {
			val sourceUri = Uri.parse(entry.sourcePath)
			// A direct descriptor is preferred because it allows seeking, while the pipe below is
			// sequential only.
			providerContext.contentResolver.openFileDescriptor(sourceUri, "r")?.let {
				return it
			}

			// No direct descriptor available: stream the source through a pipe instead.
			val inputStream = providerContext.contentResolver.openInputStream(sourceUri)
				?: throw FileNotFoundException("cannot open source uri: ${entry.sourcePath}")
			val fds = ParcelFileDescriptor.createPipe()
			val readFd = fds[0]
			val writeFd = fds[1]

			// The copy runs on its own thread because writes block once the pipe buffer fills, and
			// that buffer only drains as the reader consumes it. Closing the write end signals
			// end-of-file to the reader.
			thread(start = true) {
				try {
					inputStream.use { input ->
						ParcelFileDescriptor.AutoCloseOutputStream(writeFd).use { output ->
							input.copyTo(output)
						}
					}
				} catch (e: IOException) {
					// The reader stopped reading before the copy finished; the streams are already closed.
				}
			}

			// The read end goes to the caller, who owns it and must close it.
			return readFd
		}

		val file = File(normalizeLocalPath(entry.sourcePath))
		if (!file.exists()) {
			throw FileNotFoundException("share file does not exist: ${entry.sourcePath}")
		}

		// Local paths are always opened read-only, whatever mode was requested.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
	}
}
