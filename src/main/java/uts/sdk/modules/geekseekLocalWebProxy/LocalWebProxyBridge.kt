package uts.sdk.modules.geekseekLocalWebProxy

import java.net.ServerSocket
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

class LocalWebProxyBridge {
  companion object {
    /**
     * Running proxies keyed by id; an entry is added only after a successful start and removed by
     * stopProxy.
     */
    private val servers = ConcurrentHashMap<String, LocalReverseProxyServer>()

    @JvmStatic
    fun startProxy(
      upstreamOrigin: String,
      requestHeadersJson: String,
      eventCallback: (String) -> Unit
    ): String {
      // Port 0 and an empty exclusion list are the defaults when the caller has no port
      // preference.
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
      // Any failure, including JSON or URI parse errors, comes back as ok=false with an error code
      // instead of an exception.
      return runCatching {
        val validatedUpstream = validateUpstream(upstreamOrigin)
        val headers = validateRequestHeaders(requestHeadersJson)
        val excludedPorts = validateExcludedPorts(excludedPortsJson)
        val proxyId = UUID.randomUUID().toString()
        // All input is checked before binding, so bad input never opens a socket.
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
          // The server does not own the listener yet, so it is closed here.
          closeQuietly(listenerSocket)
          throw error
        }
        try {
          server.start()
        } catch (error: Throwable) {
          // After construction the server owns the socket, so cleanup goes through stop().
          server.stop()
          throw error
        }
        // Registering only after start succeeds means stopProxy never finds a half-started server.
        servers[proxyId] = server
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
      val normalizedProxyId = proxyId.trim()
      // remove is atomic, so concurrent stops of one id stop the server once.
      val server = servers.remove(normalizedProxyId)
      if (server != null) {
        server.stop()
      }
      // Unknown or already stopped ids still report ok.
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
      // Rebuilt from scheme, host and port only; -1 means the scheme's default port.
      return URI(scheme, null, uri.host, if (uri.port > 0) uri.port else -1, null, null, null)
    }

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
        val normalizedName = name.lowercase(Locale.ROOT)
        require(ALLOWED_INJECTED_HEADER_NAMES.contains(normalizedName)) {
          "request header is not allowed: $name"
        }
        require(Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+").matches(name)) { "request header name is invalid" }
        require(
          normalizedValue.isNotEmpty() &&
            normalizedValue.none { character -> character.code < 0x20 || character.code == 0x7f || character.code > 0xff } &&
            !normalizedValue.contains('\r') &&
            !normalizedValue.contains('\n')
        ) {
          "request header value is invalid"
        }
        // The 4 counts ": " and CRLF; e.g. "x-a: bc" adds 3+2+4=9.
        headerBytes += name.length + normalizedValue.length + 4
        require(headerBytes <= 64 * 1024) { "request headers are too large" }
        result.add(Header(name, normalizedValue))
      }
      require(result.isNotEmpty()) { "request headers are required" }
      return result
    }

    private fun validateExcludedPorts(value: String): Set<Int> {
      val json = JSONArray(value)
      // 64512 is the size of 1024..65535, so a longer list must contain duplicates or invalid
      // ports.
      require(json.length() <= 64512) { "excludedPorts is too large" }
      val result = ArrayList<Int>()
      for (index in 0 until json.length()) {
        val rawPort = json.get(index)
        require(rawPort is Number) { "excludedPorts must contain integer ports" }
        val port = rawPort.toInt()
        // Rejects fractions: 8080.5 truncates to 8080, and the double comparison fails.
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
