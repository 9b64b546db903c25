/*
 * Runs a loopback-only HTTP reverse proxy that forwards each local WebView request to one fixed
 * upstream origin, adding configured headers and rewriting URLs between the local and upstream
 * origins. start runs an accept loop on the shared executor, and each accepted loopback client is
 * handled on its own task by handleClient. handleClient reads the request head, opens an upstream
 * socket through openUpstreamConnection (system ProxySelector routes, HTTP CONNECT tunnels,
 * optional certificate pinning), rewrites and sends the head and body, then relays a WebSocket
 * upgrade or streams the response. Every open socket is tracked in activeSockets so stop can close
 * them all, and the unavailable and auth-expired JSON events each reach eventCallback at most once
 * per instance.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * serverSocket must already be bound, because its local port defines the local origin that Host
 * headers, absolute targets and Origin/Referer values are checked against. requestHeaders are
 * added to every upstream request, and any client header with the same name, compared
 * case-insensitively, is dropped first.
 */
internal class LocalReverseProxyServer(
  private val proxyId: String,
  private val upstream: URI,
  private val requestHeaders: List<Header>,
  private val serverSocket: ServerSocket,
  private val eventCallback: (String) -> Unit
) {
  /**
   * Set by start and cleared by stop. The accept loop and each stage of connection setup check it,
   * so a stop aborts work in progress.
   */
  private val running = AtomicBoolean(false)
  /**
   * Guards emitAuthExpired so concurrent 401 responses still produce a single auth-expired event
   * for this server.
   */
  private val authExpiredEmitted = AtomicBoolean(false)
  private val unavailableEmitted = AtomicBoolean(false)
  /**
   * Runs the accept loop, one task per client, and one extra task per upgraded WebSocket for the
   * client-to-upstream direction. The threads are daemons, so they do not keep the process alive.
   */
  private val executor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "gai-local-web-proxy-$proxyId").apply { isDaemon = true }
  }
  /**
   * Iterating a synchronized set needs its lock held, which is why stop copies and clears it
   * inside synchronized(activeSockets).
   */
  private val activeSockets = Collections.synchronizedSet(mutableSetOf<Socket>())
  private val upstreamSecure = upstream.scheme.equals("https", ignoreCase = true)
  /**
   * A missing port shows up as -1 and falls back to the scheme default. For example, an https
   * upstream with no port gives 443.
   */
  private val upstreamPort = upstream.port.takeIf { it > 0 } ?: if (upstreamSecure) 443 else 80
  private val upstreamOrigin = buildOrigin(upstream.host, upstreamPort, upstreamSecure)
  /**
   * Lowercased once so writeRequestHead can drop client headers that a configured header replaces,
   * whatever their case.
   */
  private val injectedHeaderNames = requestHeaders.map { it.name.lowercase(Locale.ROOT) }.toSet()
  /**
   * When pinning data is found for an https host, its connectHost may change where TCP connects.
   * SNI and hostname verification still use upstream.host, as in openUpstreamConnection.
   */
  private val pinnedEnvironment = if (upstreamSecure) resolvePinnedRemoteProxyEnvironment(upstream.host) else null
  private val upstreamConnectHost = pinnedEnvironment?.connectHost ?: upstream.host
  /**
   * Null for plain http; openUpstreamConnection only reads it when upstreamSecure is true.
   * Otherwise the factory trusts the single pinned certificate, or it is the platform default. A
   * bad pinned certificate makes construction throw.
   */
  private val upstreamSocketFactory =
    if (!upstreamSecure) {
      null
    } else if (pinnedEnvironment != null) {
      buildPinnedSocketFactory(pinnedEnvironment.certificateBase64)
    } else {
      SSLSocketFactory.getDefault() as SSLSocketFactory
    }

  val localOrigin: String
    get() = "http://127.0.0.1:" + serverSocket.localPort

  /**
   * Marks the server running before the loop starts, so the first loop check passes. The loop then
   * accepts until stop clears running.
   */
  fun start() {
    running.set(true)
    executor.execute {
      while (running.get()) {
        val client = try {
          serverSocket.accept()
        } catch (_: Exception) {
          if (running.get()) {
            emitUnavailable()
          }
          return@execute
        }
        // Only peers on a loopback address are served; any other connection is closed at once
        // without being read.
        if (!client.inetAddress.isLoopbackAddress) {
          closeQuietly(client)
          continue
        }
        // Registered before it is handed off, so a stop racing with the new task still closes this
        // client.
        activeSockets.add(client)
        executor.execute { handleClient(client) }
      }
    }
  }

  private fun emitUnavailable() {
    if (!unavailableEmitted.compareAndSet(false, true)) return
    val payload = JSONObject()
      .put("event", "proxy-unavailable")
      .put("proxyId", proxyId)
      .put("statusCode", 0)
      .put("result", 0)
    // Callback failures are logged and swallowed so they cannot end the calling thread.
    runCatching { eventCallback(payload.toString()) }
      .onFailure { error ->
        Log.w("GaiLocalWebProxy", "proxy unavailable callback failed type=${error.javaClass.simpleName}")
      }
  }

  /**
   * running is cleared before anything is closed. The accept failure this causes is then not
   * reported as unavailable, and openUpstreamConnection aborts at its next check. Closing the
   * sockets unblocks threads stuck in I/O, and shutdownNow interrupts the rest.
   */
  fun stop() {
    running.set(false)
    closeQuietly(serverSocket)
    synchronized(activeSockets) {
      activeSockets.toList().forEach(::closeQuietly)
      activeSockets.clear()
    }
    executor.shutdownNow()
  }

  /**
   * Serves exactly one request per client connection. Both sides are told Connection: close unless
   * the request upgrades, and the finally block always closes both sockets. Any failure is only
   * logged; the client sees the connection close and gets no error response.
   */
  private fun handleClient(client: Socket) {
    var upstreamSocket: Socket? = null
    try {
      client.tcpNoDelay = true
      // The 30-second limit covers reading the request head and body. It is lifted after the
      // response head so that long downloads or event streams are not cut off.
      client.soTimeout = 30_000
      val clientInput = BufferedInputStream(client.getInputStream(), 32 * 1024)
      val clientOutput = BufferedOutputStream(client.getOutputStream(), 32 * 1024)
      val request = readHttpHead(clientInput)
      validateLocalRequest(request)
      val requestLine = request.startLine.split(*charArrayOf(), limit = 3)
      require(requestLine.size == 3) { "invalid HTTP request line" }
      val method = requestLine[0].uppercase(Locale.ROOT)
      require(method.matches(Regex(""))) { "invalid HTTP method" }
      // Reduces an absolute-form target to origin form, so the rest of the method only deals with
      // a path and query.
      val requestTarget = normalizeRequestTarget(requestLine[1])
      // An upgrade is forwarded only when both headers carry the token. Otherwise writeRequestHead
      // sends Connection: close.
      val upgradeRequested =
        request.headerContains("Upgrade", "websocket") &&
          request.headerContains("Connection", "upgrade")
      val connection = openUpstreamConnection(requestTarget)
      upstreamSocket = connection.socket
      val upstreamInput = BufferedInputStream(upstreamSocket.getInputStream(), 32 * 1024)
      val upstreamOutput = BufferedOutputStream(upstreamSocket.getOutputStream(), 32 * 1024)
      val absoluteTarget = if (connection.absoluteRequestTarget) {
        upstreamOrigin + requestTarget
      } else {
        requestTarget
      }
      writeRequestHead(upstreamOutput, method, absoluteTarget, request, upgradeRequested)
      // The body is sent right after the head, without waiting for 100 Continue. This is why
      // writeRequestHead strips the client's Expect header.
      copyRequestBody(clientInput, upstreamOutput, request)
      upstreamOutput.flush()

      val response = readHttpHead(upstreamInput)
      val statusCode = parseStatusCode(response.startLine)
      // Bytes are relayed raw only when the client asked to upgrade and the upstream actually
      // answered 101. Any other status falls back to normal response handling.
      val upgraded = upgradeRequested && statusCode == 101
      writeResponseHead(clientOutput, response, upgraded)
      clientOutput.flush()
      client.soTimeout = 0
      upstreamSocket.soTimeout = 0

      if (upgraded) {
        relayBidirectionally(
          client,
          clientInput,
          clientOutput,
          upstreamSocket,
          upstreamInput,
          upstreamOutput
        )
      } else if (statusCode == 401 && !method.equals("HEAD", ignoreCase = true)) {
        val body = copyResponseBody(upstreamInput, clientOutput, response)
        clientOutput.flush()
        emitAuthExpired(body)
      } else {
        // Streams until the upstream closes. This ending is reliable because the upstream was sent
        // Connection: close.
        copyUntilEof(upstreamInput, clientOutput)
        clientOutput.flush()
      }
    } catch (error: Exception) {
      Log.w(
        "GaiLocalWebProxy",
        "upstream request failed host=${upstream.host} type=${error.javaClass.simpleName}" +
          " message=${error.message.orEmpty()}"
      )
    } finally {
      // The socket returned by openUpstreamConnection is still registered in activeSockets, so it
      // is removed here before being closed.
      upstreamSocket?.let {
        activeSockets.remove(it)
        closeQuietly(it)
      }
      activeSockets.remove(client)
      closeQuietly(client)
    }
  }

  /**
   * Tries each route from the default ProxySelector in order and falls back to a single direct
   * route when there is no selector or it returns nothing. The first route that connects, tunnels
   * and completes TLS is returned. Failed non-direct routes are reported to the selector, and the
   * last error is thrown when every route fails.
   */
  private fun openUpstreamConnection(requestTarget: String): UpstreamConnection {
    val targetUri = URI(upstreamOrigin + requestTarget)
    val defaultSelector: ProxySelector? = ProxySelector.getDefault()
    val proxies =
      defaultSelector?.select(targetUri)?.takeIf { it.isNotEmpty() } ?: listOf(Proxy.NO_PROXY)
    var lastError: IOException? = null
    for (proxy in proxies) {
      var socket: Socket? = null
      try {
        val localProxyAddress = proxy.address() as? InetSocketAddress
        // Rejects a system proxy that points back at this listener's own port on a local host,
        // since forwarding there would loop requests into this server.
        if (localProxyAddress != null && localProxyAddress.port == serverSocket.localPort &&
          (localProxyAddress.address?.isLoopbackAddress == true ||
            localProxyAddress.hostString.equals("localhost", ignoreCase = true) ||
            localProxyAddress.hostString == "" ||
            localProxyAddress.hostString == "::1")
        ) {
          throw IOException("system proxy must not point to this local WebView proxy")
        }
        // A SOCKS socket is built with the proxy so the platform performs the SOCKS handshake.
        // HTTP-proxy and direct routes use a plain socket aimed at the proxy or at the upstream.
        val rawSocket = if (proxy.type() == Proxy.Type.SOCKS) Socket(proxy) else Socket(Proxy.NO_PROXY)
        socket = rawSocket
        // Registered before connect so stop can abort a blocking connect. running is checked after
        // registering, so a stop in between is not missed.
        activeSockets.add(rawSocket)
        if (!running.get()) throw IOException("local WebView proxy stopped")
        val route = when (proxy.type()) {
          Proxy.Type.HTTP -> {
            val httpProxy = localProxyAddress ?: throw IOException("invalid HTTP proxy address")
            // An unresolved HTTP proxy address is recreated, which triggers name resolution now,
            // before connect.
            if (httpProxy.isUnresolved) {
              InetSocketAddress(httpProxy.hostString, httpProxy.port)
            } else {
              httpProxy
            }
          }
          // An unresolved address lets the SOCKS proxy resolve the upstream name itself.
          Proxy.Type.SOCKS ->
            InetSocketAddress.createUnresolved(upstreamConnectHost, upstreamPort)
          else -> InetSocketAddress(upstreamConnectHost, upstreamPort)
        }
        rawSocket.connect(route, 15_000)
        rawSocket.soTimeout = 30_000
        rawSocket.tcpNoDelay = true
        // HTTPS through an HTTP proxy first needs a CONNECT tunnel. An IPv6 literal host is
        // bracketed, so the authority looks like "[literal]:443"; otherwise it is "host:443".
        if (upstreamSecure && proxy.type() == Proxy.Type.HTTP) {
          val authority =
            (if (upstreamConnectHost.contains(':')) "[$upstreamConnectHost]" else upstreamConnectHost) +
              ":" + upstreamPort
          val connectOutput = rawSocket.getOutputStream()
          writeAscii(
            connectOutput,
            "CONNECT $authority HTTP/1.1\r\nHost: $authority\r\n\r\n"
          )
          connectOutput.flush()
          val connectInput = rawSocket.getInputStream()
          val connectResponse = readHttpHead(connectInput)
          val statusCode = parseStatusCode(connectResponse.startLine)
          // Only status 200 opens the tunnel. Any other status, including 0 for an unparsable
          // line, fails this route.
          if (statusCode != 200) throw IOException("system HTTP proxy CONNECT failed: $statusCode")
        }
        // TLS is layered over the connected raw socket with autoClose set to true, so closing the
        // SSL socket also closes the raw one. The host passed here is upstream.host even when TCP
        // went to connectHost.
        if (upstreamSecure) {
          val securedSocket =
            requireNotNull(upstreamSocketFactory).createSocket(
              rawSocket,
              upstream.host,
              upstreamPort,
              true
            ) as SSLSocket
          // Tracking moves to the TLS socket, so later cleanup and stop act on the outer layer.
          socket = securedSocket
          activeSockets.remove(rawSocket)
          activeSockets.add(securedSocket)
          if (!running.get()) throw IOException("local WebView proxy stopped")
          val parameters = securedSocket.sslParameters
          // The "HTTPS" identification algorithm makes the handshake check the certificate against
          // upstream.host, on top of chain trust.
          parameters.endpointIdentificationAlgorithm = "HTTPS"
          securedSocket.sslParameters = parameters
          securedSocket.soTimeout = 30_000
          // The handshake is forced here so that certificate or protocol failures land in this
          // route's catch and the next route is tried.
          securedSocket.startHandshake()
        }
        if (!running.get()) throw IOException("local WebView proxy stopped")
        Log.i(
          "GaiLocalWebProxy",
          "upstream route host=${upstream.host} transport=${proxy.type()}"
        )
        // Plain HTTP through an HTTP proxy needs absolute-form targets. Tunnelled TLS and direct
        // routes use origin form.
        return UpstreamConnection(
          socket = socket,
          absoluteRequestTarget = !upstreamSecure && proxy.type() == Proxy.Type.HTTP
        )
      } catch (error: Exception) {
        socket?.let {
          activeSockets.remove(it)
          closeQuietly(it)
        }
        // Once stopped, the method aborts at once instead of trying the remaining routes.
        if (!running.get()) throw IOException("local WebView proxy stopped", error)
        val connectionError = if (error is IOException) {
          error
        } else {
          IOException("upstream connection failed", error)
        }
        lastError = connectionError
        // Only failed proxy routes are reported, so the selector can avoid them next time.
        if (proxy.type() != Proxy.Type.DIRECT) {
          defaultSelector?.connectFailed(targetUri, proxy.address(), connectionError)
        }
      }
    }
    throw lastError ?: IOException("no usable system proxy route")
  }

  /**
   * Builds a trust store holding only the decoded certificate, so only server chains that this
   * certificate validates are accepted. It is called while the class is initialised, so invalid
   * Base64 or certificate data makes construction fail.
   */
  private fun buildPinnedSocketFactory(certificateBase64: String): SSLSocketFactory {
    val certificateBytes = Base64.decode(certificateBase64, Base64.DEFAULT)
    val certificate = CertificateFactory.getInstance("")
      .generateCertificate(certificateBytes.inputStream())
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
      // Loading with null initialises an empty store, which KeyStore requires before entries can
      // be added.
      load(null, null)
      setCertificateEntry("gai-remote-proxy", certificate)
    }
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(keyStore) }
      .trustManagers
    // No key managers are given, so no client certificate is offered during the handshake.
    return SSLContext.getInstance("TLS")
      .apply { init(null, trustManagers, null) }
      .socketFactory
  }

  /**
   * Host is rewritten to the upstream authority, and client Origin/Referer values naming the local
   * origin are mapped to the upstream. Hop-by-hop headers, Proxy-Authorization, Expect, and client
   * headers a configured header replaces are dropped, and the configured headers are written after
   * the client headers. Accept-Encoding is forced to identity, which keeps a 401 body readable by
   * parseAuthExpiredPayload.
   */
  private fun writeRequestHead(
    output: OutputStream,
    method: String,
    requestTarget: String,
    request: HttpHead,
    websocketUpgrade: Boolean
  ) {
    writeAscii(output, "$method $requestTarget HTTP/1.1\r\n")
    writeAscii(output, "Host: " + buildAuthority(upstream.host, upstreamPort, upstreamSecure) + "\r\n")
    for (header in request.headers) {
      val name = header.name.lowercase(Locale.ROOT)
      if (name == "host" || name in injectedHeaderNames) continue
      if (name == "accept-encoding" || name == "connection" || name == "proxy-connection") continue
      if (name == "proxy-authorization" || name == "expect") continue
      val value = if (name == "origin" || name == "referer") {
        rewriteLocalUrlToUpstream(header.value)
      } else {
        header.value
      }
      writeAscii(output, "${header.name}: $value\r\n")
    }
    for (header in requestHeaders) {
      writeAscii(output, "${header.name}: ${header.value}\r\n")
    }
    writeAscii(output, "Accept-Encoding: identity\r\n")
    writeAscii(output, if (websocketUpgrade) "Connection: Upgrade\r\n" else "Connection: close\r\n")
    writeAscii(output, "\r\n")
  }

  /**
   * Passes the status line and headers through, including the upstream's Content-Length and
   * Transfer-Encoding, because the body is copied byte for byte. Location and Content-Location
   * pointing at the upstream are moved to the local origin, and an Access-Control-Allow-Origin
   * naming the upstream origin becomes localOrigin.
   */
  private fun writeResponseHead(
    output: OutputStream,
    response: HttpHead,
    websocketUpgrade: Boolean
  ) {
    writeAscii(output, response.startLine + "\r\n")
    for (header in response.headers) {
      val name = header.name.lowercase(Locale.ROOT)
      if (name == "connection" || name == "proxy-connection") continue
      val value = when (name) {
        "location" -> rewriteUpstreamUrlToLocal(header.value)
        "content-location" -> rewriteUpstreamUrlToLocal(header.value)
        "access-control-allow-origin" -> if (sameOrigin(header.value, upstreamOrigin)) localOrigin else header.value
        else -> header.value
      }
      writeAscii(output, "${header.name}: $value\r\n")
    }
    writeAscii(output, if (websocketUpgrade) "Connection: Upgrade\r\n" else "Connection: close\r\n")
    writeAscii(output, "\r\n")
  }

  /**
   * Chunked encoding takes precedence; otherwise Content-Length decides how many bytes are read.
   * validateLocalRequest has already rejected requests that send both.
   */
  private fun copyRequestBody(input: InputStream, output: OutputStream, request: HttpHead) {
    val transferEncoding = request.firstHeader("Transfer-Encoding")
      ?.lowercase(Locale.ROOT)
      .orEmpty()
    if (transferEncoding.split(',').any { it.trim() == "chunked" }) {
      copyChunkedBody(input, output)
      return
    }
    // A missing or unparsable value means no body. For example, "abc" gives null and then 0.
    val contentLength = request.firstHeader("Content-Length")?.trim()?.toLongOrNull() ?: 0L
    if (contentLength > 0) {
      copyExactly(input, output, contentLength)
    }
  }

  /**
   * Re-emits the chunked framing as received, parsing each size line only to know how many data
   * bytes to copy. For example, "1a;ext=x" gives 26 bytes. A size of zero or less ends the data,
   * and trailer lines are then copied up to and including the empty line.
   */
  private fun copyChunkedBody(input: InputStream, output: OutputStream) {
    while (true) {
      val sizeLine = readAsciiLine(input)
      writeAscii(output, sizeLine + "\r\n")
      val size = sizeLine.substringBefore(';').trim().toLongOrNull(16)
      require(size != null) { "invalid chunk size" }
      if (size <= 0L) {
        break
      }
      copyExactly(input, output, size)
      val ending = readExactBytes(input, 2)
      require(ending.contentEquals(byteArrayOf())) {
        "invalid chunk ending"
      }
      output.write(ending)
    }
    while (true) {
      val trailer = readAsciiLine(input)
      writeAscii(output, trailer + "\r\n")
      if (trailer.isEmpty()) {
        return
      }
    }
  }

  /**
   * Forwards the response body and returns the captured prefix. Without chunking or a usable
   * Content-Length, it reads until EOF, and a negative Content-Length is treated as absent.
   */
  private fun copyResponseBody(
    input: InputStream,
    output: OutputStream,
    response: HttpHead
  ): ByteArray {
    val captured = ByteArrayOutputStream()
    val transferEncoding = response.firstHeader("Transfer-Encoding")
      ?.lowercase(Locale.ROOT)
      .orEmpty()
    if (transferEncoding.split(',').any { it.trim() == "chunked" }) {
      copyChunkedResponseBody(input, output, captured)
      return captured.toByteArray()
    }
    val contentLength =
      response.firstHeader("Content-Length")?.trim()?.toLongOrNull()?.takeIf { it >= 0L }
    copyResponseBytes(input, output, captured, contentLength)
    return captured.toByteArray()
  }

  /**
   * Same framing as copyChunkedBody, except data bytes go through copyResponseBytes so they are
   * captured. Size lines and trailers are never captured.
   */
  private fun copyChunkedResponseBody(
    input: InputStream,
    output: OutputStream,
    captured: ByteArrayOutputStream
  ) {
    while (true) {
      val sizeLine = readAsciiLine(input)
      writeAscii(output, sizeLine + "\r\n")
      val size = sizeLine.substringBefore(';').trim().toLongOrNull(16)
      require(size != null) { "invalid chunk size" }
      if (size <= 0L) {
        break
      }
      copyResponseBytes(input, output, captured, size)
      val ending = readExactBytes(input, 2)
      require(ending.contentEquals(byteArrayOf())) {
        "invalid chunk ending"
      }
      output.write(ending)
    }
    while (true) {
      val trailer = readAsciiLine(input)
      writeAscii(output, trailer + "\r\n")
      if (trailer.isEmpty()) {
        return
      }
    }
  }

  /**
   * A null byteCount copies until EOF, and a count copies exactly that many bytes, throwing
   * EOFException if the stream ends early. Each read is flushed so the client sees data as it
   * arrives.
   */
  private fun copyResponseBytes(
    input: InputStream,
    output: OutputStream,
    captured: ByteArrayOutputStream,
    byteCount: Long?
  ) {
    val buffer = ByteArray(32 * 1024)
    var remaining = byteCount
    while (remaining == null || remaining > 0) {
      val read = input.read(
        buffer,
        0,
        if (remaining == null) buffer.size else minOf(buffer.size.toLong(), remaining).toInt()
      )
      if (read < 0) {
        if (remaining != null && remaining > 0) {
          throw EOFException("unexpected end of response body")
        }
        break
      }
      if (read == 0) {
        continue
      }
      output.write(buffer, 0, read)
      output.flush()
      // Only the first 64 KiB of the body is kept for inspection.
      val captureLimit = 65_536 - captured.size()
      // For example, with 60,000 bytes already captured and a 10,000-byte read, only 5,536 more
      // are kept.
      if (captureLimit > 0) {
        captured.write(buffer, 0, minOf(captureLimit, read))
      }
      remaining = remaining?.minus(read)
    }
  }

  /**
   * Parses first, then skips if the server has stopped, then claims the once-only flag. Only the
   * first matching 401 ever emits, and a non-matching 401 does not use up the flag.
   */
  private fun emitAuthExpired(body: ByteArray) {
    val expired = parseAuthExpiredPayload(body) ?: return
    if (!running.get()) return
    if (!authExpiredEmitted.compareAndSet(false, true)) return
    val (result, payload) = expired
    // source is kept only when it is one of three known values, and msg only when it is non-blank
    // after trimming.
    val source = payload.optString("source").trim()
      .takeIf { it in setOf("gateway", "saas", "workstation") }
    val message = payload.optString("msg").trim().takeIf { it.isNotEmpty() }
    val eventPayload = JSONObject()
      .put("event", "auth-expired")
      .put("proxyId", proxyId)
      .put("statusCode", 401)
      .put("result", result)
    if (source != null) eventPayload.put("source", source)
    if (message != null) eventPayload.put("msg", message)
    runCatching { eventCallback(eventPayload.toString()) }
      .onFailure { error ->
        Log.w("GaiLocalWebProxy", "auth expired callback failed type=${error.javaClass.simpleName}")
      }
  }

  /**
   * Checks the top-level object first, then its "data" object, then its "error" object. The first
   * whose integer "result" is in AUTH_EXPIRED_RESULTS wins; a missing result counts as 0. A body
   * that is not a JSON object, including one cut off by the 64 KiB capture limit, yields null.
   */
  private fun parseAuthExpiredPayload(body: ByteArray): Pair<Int, JSONObject>? {
    if (body.isEmpty()) return null
    val json = runCatching { JSONObject(String(body, StandardCharsets.UTF_8)) }.getOrNull()
      ?: return null
    for (node in sequenceOf(json, json.optJSONObject("data"), json.optJSONObject("error"))) {
      if (node == null) continue
      val result = node.optInt("result", 0)
      if (result in AUTH_EXPIRED_RESULTS) {
        return Pair(result, node)
      }
    }
    return null
  }

  /**
   * Copies client-to-upstream on an executor task and upstream-to-client on the calling thread.
   * Whichever side ends first closes both sockets, which makes the other copy fail and finish. The
   * flag keeps closeBoth to a single run. Errors on the calling thread's direction propagate to
   * handleClient, where they are logged.
   */
  private fun relayBidirectionally(
    client: Socket,
    clientInput: InputStream,
    clientOutput: OutputStream,
    upstreamSocket: Socket,
    upstreamInput: InputStream,
    upstreamOutput: OutputStream
  ) {
    val closed = AtomicBoolean(false)
    val closeBoth = {
      if (closed.compareAndSet(false, true)) {
        closeQuietly(client)
        closeQuietly(upstreamSocket)
      }
    }
    executor.execute {
      try {
        copyUntilEof(clientInput, upstreamOutput)
        upstreamOutput.flush()
      } catch (_: Exception) {
      } finally {
        closeBoth()
      }
    }
    try {
      copyUntilEof(upstreamInput, clientOutput)
      clientOutput.flush()
    } finally {
      closeBoth()
    }
  }

  /**
   * Rewrites only http URLs whose host passes the local check and whose port, defaulting to 80, is
   * the listening port. Anything else, including unparsable text, is returned unchanged. For
   * example, a local ".../p?q#f" becomes upstreamOrigin + "/p?q#f".
   */
  private fun rewriteLocalUrlToUpstream(value: String): String {
    val parsed = runCatching { URI(value.trim()) }.getOrNull() ?: return value
    val port = parsed.port.takeIf { it > 0 } ?: 80
    if (!parsed.scheme.equals("http", ignoreCase = true) ||
      parsed.host != "" ||
      port != serverSocket.localPort
    ) {
      return value
    }
    return upstreamOrigin + buildRawSuffix(parsed)
  }

  /**
   * A protocol-relative value gets the upstream scheme added before parsing. Scheme, host
   * (ignoring case) and effective port must all match the upstream. A relative Location such as
   * "/a" has no scheme, so it is returned unchanged and already resolves against the local origin.
   */
  private fun rewriteUpstreamUrlToLocal(value: String): String {
    val trimmed = value.trim()
    val absoluteValue = if (trimmed.startsWith("//")) "${upstream.scheme}:$trimmed" else trimmed
    val parsed = runCatching { URI(absoluteValue) }.getOrNull() ?: return value
    val port = parsed.port.takeIf { it > 0 } ?: if (upstreamSecure) 443 else 80
    if (!parsed.scheme.equals(upstream.scheme, ignoreCase = true) ||
      !parsed.host.equals(upstream.host, ignoreCase = true) ||
      port != upstreamPort
    ) {
      return value
    }
    return localOrigin + buildRawSuffix(parsed)
  }

  /**
   * Host must equal the local authority. Repeated Content-Length headers are allowed only when
   * their values are identical, and Content-Length cannot be combined with chunked encoding. This
   * keeps copyRequestBody and the upstream from disagreeing about where the body ends.
   */
  private fun validateLocalRequest(request: HttpHead) {
    val expectedHost = buildAuthority("", serverSocket.localPort, false)
    val host = request.firstHeader("Host")
    require(host != null && host.equals(expectedHost, ignoreCase = true)) {
      "request Host must match the local proxy"
    }
    val contentLengths = request.headers
      .filter { it.name.equals("Content-Length", ignoreCase = true) }
      .map { it.value.trim() }
      .distinct()
    require(contentLengths.size <= 1) { "conflicting Content-Length headers" }
    val transferEncoding = request.firstHeader("Transfer-Encoding").orEmpty()
    require(contentLengths.isEmpty() || !transferEncoding.contains("chunked", ignoreCase = true)) {
      "Content-Length and chunked Transfer-Encoding cannot be combined"
    }
  }

  /**
   * Origin-form targets pass unchanged, except those starting with "//", which would be read as a
   * host name. An absolute target must name the local origin and is cut down to path plus query,
   * dropping any fragment; an empty path becomes "/". Any other form throws.
   */
  private fun normalizeRequestTarget(value: String): String {
    if (value.startsWith('/')) {
      require(!value.startsWith("//")) { "network-path request targets are not supported" }
      return value
    }
    val parsed = URI(value)
    val port = parsed.port.takeIf { it > 0 } ?: 80
    require(
      parsed.scheme.equals("http", ignoreCase = true) &&
        parsed.host == "" &&
        port == serverSocket.localPort
    ) {
      "request target must use the local proxy origin"
    }
    val rawPath = parsed.rawPath.takeUnless { it.isNullOrEmpty() } ?: "/"
    return parsed.rawQuery?.takeIf { it.isNotEmpty() }?.let { "$rawPath?$it" } ?: rawPath
  }

  /**
   * Keeps path, query and fragment in raw, still-encoded form. A bare "/" path is dropped unless a
   * query or fragment follows. For example, "/" alone gives "", "/?a=1" gives "/?a=1", and an
   * empty path with fragment f gives "/#f".
   */
  private fun buildRawSuffix(uri: URI): String {
    val path = when {
      !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/" -> uri.rawPath
      uri.rawQuery != null || uri.rawFragment != null -> "/"
      else -> ""
    }
    return path +
      uri.rawQuery?.takeIf { it.isNotEmpty() }?.let { "?$it" }.orEmpty() +
      uri.rawFragment?.takeIf { it.isNotEmpty() }?.let { "#$it" }.orEmpty()
  }

  /**
   * Reads the second field of the start line as an integer. A missing or non-numeric field gives
   * 0, which callers never treat as 101, 200 or 401.
   */
  private fun parseStatusCode(statusLine: String): Int {
    return statusLine.split(*charArrayOf(), limit = 3).getOrNull(1)?.toIntOrNull() ?: 0
  }
}
