package uts.sdk.modules.geekseekLocalWebProxy

import android.system.ErrnoException
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets

private const val CONNECT_TIMEOUT_MS = 15000
private const val COPY_BUFFER_SIZE = 32768
private const val DEV_REMOTE_PROXY_CERTIFICATE_BASE64 = ""
private const val DEV_REMOTE_PROXY_HOST = ""
private const val DEV_REMOTE_PROXY_SUFFIX = ""
private const val HEADER_TIMEOUT_MS = 30000
private const val LOG_TAG = "GaiLocalWebProxy"
private const val MAX_AUTH_ERROR_BODY_BYTES = 65536
private const val MAX_HEADER_BYTES = 65536
private const val MAX_LINE_BYTES = 16384
private const val MAX_LOCAL_PROXY_BIND_ATTEMPTS = 64
private const val MAX_LOCAL_PROXY_PORT = 65535
private const val MIN_LOCAL_PROXY_PORT = 1024
private const val TEST_REMOTE_PROXY_CERTIFICATE_BASE64 = ""
private const val TEST_REMOTE_PROXY_HOST = ""
private const val TEST_REMOTE_PROXY_SUFFIX = ""

internal val ALLOWED_INJECTED_HEADER_NAMES = setOf(
	"authorization",
	"geekseek-authorization",
	"x-gai-session-id",
	"x-gai-device",
	"x-gai-remote-access"
)

internal val AUTH_EXPIRED_RESULTS = setOf(40101, 40102, 40103, 40104)

private val PINNED_REMOTE_PROXY_ENVIRONMENTS = listOf(
  PinnedRemoteProxyEnvironment("", "", ""),
  PinnedRemoteProxyEnvironment("", "", "")
)

internal fun resolvePinnedRemoteProxyEnvironment(host: String): PinnedRemoteProxyEnvironment? {
  for (environment in PINNED_REMOTE_PROXY_ENVIRONMENTS) {
    if (host.equals(environment.connectHost, ignoreCase = true) ||
      host.endsWith(environment.suffix, ignoreCase = true)
    ) {
      return environment
    }
  }
  return null
}

fun isLocalProxyAddressInUse(error: Throwable): Boolean {
  if (error !is BindException) {
    return false
  }

  var cause: Throwable? = error.cause
  while (cause != null && cause !== error) {
    if (cause is ErrnoException) {
      return cause.errno == OsConstants.EADDRINUSE
    }
    cause = cause.cause
  }

  return when (error.message) {
    "Address already in use",
    "Address already in use (Bind failed)",
    "bind failed: EADDRINUSE (Address already in use)" -> true
    else -> false
  }
}

fun bindLocalWebProxySocket(
  preferredPort: Int,
  excludedPorts: Set<Int>,
  createSocket: () -> ServerSocket = { ServerSocket() }
): ServerSocket {
  require(preferredPort == 0 || preferredPort in MIN_LOCAL_PROXY_PORT..MAX_LOCAL_PROXY_PORT) {
    "preferredPort is invalid"
  }
  require(excludedPorts.all { it in MIN_LOCAL_PROXY_PORT..MAX_LOCAL_PROXY_PORT }) {
    "excludedPorts contains an invalid port"
  }
  require(!excludedPorts.contains(preferredPort)) {
    "preferredPort is reserved by another scope"
  }
  require(excludedPorts.size < MAX_LOCAL_PROXY_PORT - MIN_LOCAL_PROXY_PORT + 1) {
    "no unreserved local Web proxy ports remain"
  }

  var requestedPort = preferredPort
  repeat(MAX_LOCAL_PROXY_BIND_ATTEMPTS) {
    val candidate = createSocket()
    try {
      candidate.reuseAddress = true
      candidate.bind(
        InetSocketAddress(InetAddress.getByName(""), requestedPort),
        64
      )
      if (!excludedPorts.contains(candidate.localPort)) {
        return candidate
      }
      closeQuietly(candidate)
    } catch (error: Throwable) {
      closeQuietly(candidate)
      // A busy preferred port falls back to a system-assigned one.
      if (requestedPort != 0 && isLocalProxyAddressInUse(error)) {
        requestedPort = 0
        return@repeat
      }
      throw error
    }
  }
  throw IOException("failed to allocate an unreserved local Web proxy port")
}

internal fun readHttpHead(input: InputStream): HttpHead {
  val requestLine = readAsciiLine(input)
  var consumed = requestLine.length + 2
  if (requestLine.isEmpty()) {
    throw IllegalArgumentException("empty HTTP start line")
  }

  val headers = mutableListOf<Header>()
  while (true) {
    val line = readAsciiLine(input)
    consumed += line.length + 2
    if (consumed > MAX_HEADER_BYTES) {
      throw IllegalArgumentException("HTTP headers are too large")
    }
    if (line.isEmpty()) {
      break
    }
    if (line.startsWith(' ') || line.startsWith('\t')) {
      throw IllegalArgumentException("folded HTTP headers are not supported")
    }
    val separator = line.indexOf(':')
    if (separator <= 0) {
      throw IllegalArgumentException("invalid HTTP header")
    }
    val name = line.substring(0, separator).trim()
    val value = line.substring(separator + 1).trim()
    if (!name.matches(Regex(""))) {
      throw IllegalArgumentException("invalid HTTP header name")
    }
    if (value.contains('\r') || value.contains('\n')) {
      throw IllegalArgumentException("invalid HTTP header value")
    }
    headers.add(Header(name, value))
  }

  return HttpHead(requestLine, headers)
}

internal fun readAsciiLine(input: InputStream): String {
  val buffer = ByteArrayOutputStream()
  while (true) {
    val value = input.read()
    if (value < 0) {
      if (buffer.size() == 0) {
        throw EOFException("unexpected end of stream")
      }
      break
    }
    if (value == '\n'.code) {
      break
    }
    if (value != '\r'.code) {
      buffer.write(value)
    }
    if (buffer.size() > MAX_LINE_BYTES) {
      throw IllegalArgumentException("HTTP line is too large")
    }
  }
  return buffer.toString(StandardCharsets.ISO_8859_1.name())
}

internal fun copyExactly(input: InputStream, output: OutputStream, byteCount: Long) {
  var remaining = byteCount
  val buffer = ByteArray(COPY_BUFFER_SIZE)
  while (remaining > 0) {
    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
    if (read < 0) {
      throw EOFException("unexpected end of request body")
    }
    if (read == 0) {
      continue
    }
    output.write(buffer, 0, read)
    remaining -= read
  }
}

internal fun readExactBytes(input: InputStream, byteCount: Int): ByteArray {
  val buffer = ByteArray(byteCount)
  var offset = 0
  while (offset < byteCount) {
    val read = input.read(buffer, offset, byteCount - offset)
    if (read < 0) {
      throw EOFException("unexpected end of stream")
    }
    offset += read
  }
  return buffer
}

internal fun copyUntilEof(input: InputStream, output: OutputStream) {
  val buffer = ByteArray(COPY_BUFFER_SIZE)
  while (true) {
    val read = input.read(buffer)
    if (read < 0) {
      return
    }
    if (read == 0) {
      continue
    }
    output.write(buffer, 0, read)
    output.flush()
  }
}

internal fun writeAscii(output: OutputStream, value: String) {
  output.write(value.toByteArray(StandardCharsets.ISO_8859_1))
}

internal fun buildOrigin(host: String, port: Int, secure: Boolean): String {
  return "${if (secure) "https" else "http"}://${buildAuthority(host, port, secure)}"
}

private fun buildAuthority(
  host: String,
  port: Int,
  secure: Boolean,
  includeDefaultPort: Boolean = false
): String {
  val normalizedHost = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host
  if (!includeDefaultPort && port == if (secure) 443 else 80) {
    return normalizedHost
  }
  return "$normalizedHost:$port"
}

internal fun sameOrigin(left: String, right: String): Boolean {
  return left.trim().trimEnd(*charArrayOf()).equals(right.trim().trimEnd(*charArrayOf()), ignoreCase = true)
}

internal fun closeQuietly(closeable: Any?) {
  try {
    when (closeable) {
      is ServerSocket -> closeable.close()
      is Socket -> closeable.close()
    }
  } catch (_: Exception) {
  }
}
