/*
 * Reads and appends the raw bytes of files on disk by path, and answers bad input with neutral
 * values rather than exceptions, so a missing file counts as size 0 and reads as empty. readBytes
 * with an increasing offset, together with sizeOf, lets a file be read in chunks. appendBytes
 * grows a file and reports its new length.
 */
package uts.sdk.modules.ralrolixRecord

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.jvm.JvmStatic
import kotlin.math.min

object RecordBinaryFile {
    @JvmStatic
    fun sizeOf(filePath: String): Long {
        // Empty paths, missing files and directories all report 0, so a caller can't tell them
        // apart from an empty file.
        if (filePath.isEmpty()) return 0
        val file = File(filePath)
        if (!file.exists() || !file.isFile) return 0
        return file.length()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(filePath: String, offset: Long, length: Int): ByteArray {
        if (filePath.isEmpty() || length <= 0) return ByteArray(0)
        val file = File(filePath)
        if (!file.exists() || !file.isFile) return ByteArray(0)
        RandomAccessFile(file, "r").use { raf ->
            val fileSize = raf.length()
            // An offset at or past the end yields an empty array instead of a read error.
            if (offset >= fileSize) return ByteArray(0)
            // Clamps the request to the bytes that remain: reading 32 bytes at offset 90 of a
            // 100-byte file returns 10 bytes.
            val safeLength = min(length.toLong(), fileSize - offset).toInt()
            if (safeLength <= 0) return ByteArray(0)
            val bytes = ByteArray(safeLength)
            raf.seek(offset)
            raf.readFully(bytes)
            return bytes
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun appendBytes(filePath: String, bytes: ByteArray): Long {
        // Returns -1 without writing when there is no path or nothing to append.
        if (filePath.isEmpty() || bytes.isEmpty()) return -1
        val file = File(filePath)
        val parent = file.parentFile
        // Creates any missing parent directories first, so that opening the append stream does not
        // fail on a fresh path.
        if (parent != null && !parent.exists()) parent.mkdirs()
        FileOutputStream(file, true).use { output ->
            output.write(bytes)
            output.flush()
        }
        // The length is read after use has closed the stream, so it includes the bytes just
        // written.
        return file.length()
    }
}
