/*
 * Runs local reverse-proxy listeners that forward to a checked http or https origin, adds an
 * allow-listed set of request headers, and reports each result as a JSON string. startProxy checks
 * the origin, headers and excluded ports, then binds a listener through bindLocalWebProxySocket.
 * It passes that listener to LocalReverseProxyServer, starts the server and records it in a shared
 * concurrent map under a random id; stopProxy removes and stops it by that id. Any error during
 * start is returned as ok=false JSON instead of being thrown. The top-level helpers read HTTP
 * heads line by line in ISO-8859-1 with size limits, copy streams and build origin strings.
 */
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
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

class LocalWebProxyBridge {
  companion object {
    /**
     * Maps proxy id to running server; an entry is added only after start() succeeds, and start
     * and stop can run on different threads.
     */
    private val servers = ConcurrentHashMap<String, LocalReverseProxyServer>()

    @JvmStatic
    fun startProxy(
      upstreamOrigin: String,
      requestHeadersJson: String,
      eventCallback: (String) -> Unit
    ): String {
      // Preferred port 0 lets the system pick a port, and "[]" excludes no ports.
      return startProxy(upstreamOrigin, requestHeadersJson, 0, "[]", eventCallback)
    }

    @JvmStatic
    fun startProxy(
      upstreamOrigin: String,
      requestHeadersJson: String,
      preferredPort: Int,
      excludedPortsJson: String,
      eventCallback: (String) -> Unit
    ): String {
      return runCatching {
        val validatedUpstream = validateUpstream(upstreamOrigin)
        val headers = validateRequestHeaders(requestHeadersJson)
        val excludedPorts = validateExcludedPorts(excludedPortsJson)
        val proxyId = UUID.randomUUID().toString()
        // The socket is bound before the server exists, so if the constructor throws, the socket
        // is closed below and the port is not left held.
        val listenerSocket: ServerSocket = bindLocalWebProxySocket(preferredPort, excludedPorts)
        val server = try {
          LocalReverseProxyServer(
            proxyId,
            validatedUpstream,
            headers,
            listenerSocket,
            eventCallback
          )
        } catch (error: Throwable) {
          closeQuietly(listenerSocket)
          throw error
        }
        // A failed start is cleaned up with stop() and rethrown, and the server never reaches the
        // map.
        try {
          server.start()
        } catch (error: Throwable) {
          server.stop()
          throw error
        }
        servers[proxyId] = server
        // portPolicyVersion is always 1 here.
        JSONObject()
          .put("ok", true)
          .put("proxyId", proxyId)
          .put("localOrigin", server.localOrigin)
          .put("portPolicyVersion", 1)
          .toString()
      }.getOrElse { error ->
        failure("LOCAL_WEB_PROXY_START_FAILED", error.message ?: "start local Web proxy failed")
      }
    }

    @JvmStatic
    fun stopProxy(proxyId: String): String {
      // The id is trimmed before lookup. An unknown or already-stopped id still returns ok=true,
      // so calling stop twice is harmless.
      val normalizedProxyId = proxyId.trim()
      val server = servers.remove(normalizedProxyId)
      if (server != null) {
        server.stop()
      }
      return JSONObject().put("ok", true).toString()
    }

    private fun validateUpstream(value: String): URI {
      val uri = URI(value.trim())
      val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: ""
      require((scheme == "http" || scheme == "https")) { "upstreamOrigin must use http or https" }
      require(!uri.host.isNullOrBlank()) { "upstreamOrigin host is required" }
      require(uri.rawUserInfo == null) { "upstreamOrigin must not contain credentials" }
      require(uri.rawQuery == null && uri.rawFragment == null) { "upstreamOrigin must be an origin" }
      require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") { "upstreamOrigin must be an origin" }
      // The URI is rebuilt with no path, and port -1 leaves the port out when none was given.
      return URI(scheme, null, uri.host, if (uri.port > 0) uri.port else -1, null, null, null)
    }

    /**
     * Each JSON key must be on the allow-list, must be a token, and must map to a string; the
     * header keeps its name as written.
     */
    private fun validateRequestHeaders(value: String): List<Header> {
      val json = JSONObject(value)
      val result = ArrayList<Header>()
      var headerBytes = 0
      val keys = json.keys()
      while (keys.hasNext()) {
        val name = keys.next().trim()
        val headerValue = json.opt(name)
        require(headerValue is String) { "request header value must be a string" }
        val normalizedValue = headerValue.trim()
        // The allow-list check ignores case, so "Authorization" passes, but the Header still
        // carries the original spelling.
        val normalizedName = name.lowercase(Locale.ROOT)
        require(ALLOWED_INJECTED_HEADER_NAMES.contains(normalizedName)) {
          "request header is not allowed: $name"
        }
        require(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+").matches(name)) { "request header name is invalid" }
        // Values must be non-empty after trimming and use only printable Latin-1 (0x20–0xff except
        // DEL). Tabs and line breaks are therefore rejected, and every value encodes in
        // ISO-8859-1.
        require(
          normalizedValue.isNotEmpty() &&
            normalizedValue.none { character -> character.code < 0x20 || character.code == 0x7f || character.code > 0xff } &&
            !normalizedValue.contains('\r') &&
            !normalizedValue.contains('\n')
        ) {
          "request header value is invalid"
        }
        // Each header counts as name plus value plus 4 for ": " and CRLF; "authorization" with a
        // 20-char value adds 37 toward the 65536 cap.
        headerBytes += name.length + normalizedValue.length + 4
        require(headerBytes <= 64 * 1024) { "request headers are too large" }
        result.add(Header(name, normalizedValue))
      }
      require(result.isNotEmpty()) { "request headers are required" }
      return result
    }

    /**
     * 64512 is the count of ports from 1024 to 65535; duplicate ports collapse in the returned
     * set.
     */
    private fun validateExcludedPorts(value: String): Set<Int> {
      val json = JSONArray(value)
      require(json.length() <= 64512) { "excludedPorts is too large" }
      val result = ArrayList<Int>()
      for (index in 0 until json.length()) {
        val rawPort = json.get(index)
        require(rawPort is Number) { "excludedPorts must contain integer ports" }
        val port = rawPort.toInt()
        // Comparing as doubles rejects fractions: 8080.5 truncates to 8080, which differs from
        // 8080.5.
        require(rawPort.toDouble() == port.toDouble() && port in 1024..65535) {
          "excludedPorts contains an invalid port"
        }
        result.add(port)
      }
      return result.toSet()
    }

    private fun failure(code: String, message: String): String {
      return JSONObject()
        .put("ok", false)
        .put("errorCode", code)
        .put("errorMessage", message)
        .toString()
    }
  }
}

private const val CONNECT_TIMEOUT_MS = 15000
private const val COPY_BUFFER_SIZE = 32768
private const val DEV_REMOTE_PROXY_CERTIFICATE_BASE64 = ""
private const val DEV_REMOTE_PROXY_HOST = ""
private const val DEV_REMOTE_PROXY_SUFFIX = ""
private const val HEADER_TIMEOUT_MS = 30000
private const val LOG_TAG = "GaiLocalWebProxy"
private const val MAX_AUTH_ERROR_BODY_BYTES = 65536
/**
 * Caps the whole head in readHttpHead, while MAX_LINE_BYTES caps each single line.
 */
private const val MAX_HEADER_BYTES = 65536
private const val MAX_LINE_BYTES = 16384
/**
 * Limits how many sockets bindLocalWebProxySocket tries before giving up.
 */
private const val MAX_LOCAL_PROXY_BIND_ATTEMPTS = 64
private const val MAX_LOCAL_PROXY_PORT = 65535
private const val MIN_LOCAL_PROXY_PORT = 1024
private const val TEST_REMOTE_PROXY_CERTIFICATE_BASE64 = ""
private const val TEST_REMOTE_PROXY_HOST = ""
private const val TEST_REMOTE_PROXY_SUFFIX = ""

/**
 * Names are lowercase because validateRequestHeaders lowercases each name before checking it.
 */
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

/**
 * Returns the first environment whose connect host equals the host, or whose suffix ends it,
 * ignoring case; returns null otherwise.
 */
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

/**
 * Only a BindException counts. The first ErrnoException in its cause chain decides by errno alone.
 * If there is none, the exact message text decides. The `!==` guard stops at a cause that points
 * back to the error.
 */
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

/**
 * createSocket lets callers supply the unbound socket. Port 0 passes the excluded-port check
 * because every excluded port must be at least 1024.
 */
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
  // If all 64512 usable ports are excluded, no bind is attempted.
  require(excludedPorts.size < MAX_LOCAL_PROXY_PORT - MIN_LOCAL_PROXY_PORT + 1) {
    "no unreserved local Web proxy ports remain"
  }

  var requestedPort = preferredPort
  // The first try uses the preferred port. After an address-in-use error, later tries use port 0.
  // A system-picked port that is excluded is closed and retried. Example: 8080 is busy, then port
  // 0 yields an excluded 40001, then a third try gets a free port.
  repeat(MAX_LOCAL_PROXY_BIND_ATTEMPTS) {
    val candidate = createSocket()
    try {
      // Address reuse must be set before bind() to take effect; 64 is the accept backlog.
      candidate.reuseAddress = true
      candidate.bind(
        InetSocketAddress(InetAddress.getByName(""), requestedPort),
        64
      )
      // The actual bound port is checked, since port 0 yields an arbitrary one.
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
      // Other errors, or a busy port when port 0 was requested, propagate.
      throw error
    }
  }
  // Reached only when all 64 tries landed on excluded ports.
  throw IOException("failed to allocate an unreserved local Web proxy port")
}

/**
 * Reads the start line and header lines up to the first blank line. Each line counts its length
 * plus 2 for CRLF, even if only LF was sent. An empty start line, a folded line or a line with no
 * name before ':' is rejected.
 */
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

/**
 * Reads one byte at a time, so nothing past the LF is consumed. Every CR is dropped. EOF before
 * any byte throws, while EOF after some bytes returns the partial line. A line may hold 16384
 * bytes; the 16385th throws. ISO-8859-1 maps each byte to one char, so length equals byte count.
 */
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

/**
 * Each read asks for at most the remaining count, so no bytes past the body are taken from input.
 * A count of zero or less copies nothing, and the output is not flushed.
 */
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

/**
 * Loops until the array is full and throws if the stream ends first; a count of 0 returns an empty
 * array.
 */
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

/**
 * Flushes after every chunk so data reaches the peer promptly. It returns at EOF without closing
 * either stream.
 */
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

/**
 * Java replaces chars outside ISO-8859-1 with '?'.
 */
internal fun writeAscii(output: OutputStream, value: String) {
  output.write(value.toByteArray(StandardCharsets.ISO_8859_1))
}

internal fun buildOrigin(host: String, port: Int, secure: Boolean): String {
  return "${if (secure) "https" else "http"}://${buildAuthority(host, port, secure)}"
}

internal fun buildAuthority(
  host: String,
  port: Int,
  secure: Boolean,
  includeDefaultPort: Boolean = false
): String {
  // Brackets an IPv6 literal unless it is already bracketed. Only the scheme's own default port is
  // dropped, so ("h", 80, true) keeps ":80".
  val normalizedHost = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host
  if (!includeDefaultPort && port == if (secure) 443 else 80) {
    return normalizedHost
  }
  return "$normalizedHost:$port"
}

/**
 * Compares after trimming surrounding whitespace, ignoring case.
 */
internal fun sameOrigin(left: String, right: String): Boolean {
  return left.trim().trimEnd(*charArrayOf()).equals(right.trim().trimEnd(*charArrayOf()), ignoreCase = true)
}

/**
 * Only ServerSocket and Socket are closed, and anything else, including null, is ignored. Close
 * errors are swallowed so cleanup paths can rethrow the original error.
 */
internal fun closeQuietly(closeable: Any?) {
  try {
    when (closeable) {
      is ServerSocket -> closeable.close()
      is Socket -> closeable.close()
    }
  } catch (_: Exception) {
  }
}
