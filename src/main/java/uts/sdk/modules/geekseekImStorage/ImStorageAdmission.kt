/*
 * Caps how many storage requests may be in flight, counting close requests apart so they still get
 * through when normal traffic is full. Every successful acquire must be matched by exactly one
 * release of the returned slot, and both are synchronized on the instance.
 */
package uts.sdk.modules.geekseekImStorage

import org.json.JSONObject

class ImStorageAdmission {
  enum class Slot { NORMAL, CLOSE }

  private var normal = 0

  private var closing = 0

  // Small, well-formed close requests are admitted from a separate pool.
  private fun isClose(requestJson: String): Boolean {
    // Anything over 512 characters or 512 UTF-8 bytes counts as a normal request, without parsing.
    if (requestJson.length > 512 || requestJson.toByteArray(Charsets.UTF_8).size > 512)
      return false
    val request =
      try {
        JSONObject(requestJson)
      } catch (_: Exception) {
        return false
      }
    // Needs exactly four keys: v equal to 1, op "close", an id of 1 to 128 letters, digits, dots,
    // underscores or hyphens, and a UUID-shaped handle. For example, v 1.0 passes and an extra key
    // fails.
    return request.length() == 4 &&
      request.opt("v") is Number &&
      request.opt("v").let { (it as Number).toDouble() == 1.0 } &&
      request.opt("op") == "close" &&
      request.opt("id") is String &&
      request.getString("id").matches(Regex("[A-Za-z0-9._-]{1,128}")) &&
      request.opt("handle") is String &&
      request.getString("handle").matches(
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"),
      )
  }

  @Synchronized
  fun acquire(requestJson: String): Slot? {
    // At most 16 close and 128 normal slots are held, so the 17th close or the 129th normal
    // request gets null.
    if (isClose(requestJson)) {
      if (closing >= 16) return null
      closing += 1
      return Slot.CLOSE
    }
    if (normal >= 128) return null
    normal += 1
    return Slot.NORMAL
  }

  @Synchronized
  fun release(slot: Slot) {
    if (slot == Slot.CLOSE) closing -= 1 else normal -= 1
  }
}
