package uts.sdk.modules.geekseekQrscan

/**
 * Shared cache for the latest detected scan result.
 */
var lastDetectedText: String = ""

/**
 * Store the latest detected text for single-scan consumption.
 */
public fun markLastDetectedText(text: String): Unit {
	// Only the latest unconsumed detection is kept; earlier ones are overwritten.
	lastDetectedText = text
}

/**
 * Consume the cached scan result and clear it.
 */
public fun consumeSharedDetectedText(): String {
	// Read then clear: each detection is returned once until the next detect.
	val text = lastDetectedText
	lastDetectedText = ""
	return text
}

/**
 * Consume the cached scan result after one successful scan.
 */
public fun consumeLastDetectedText(): String {
	return consumeSharedDetectedText()
}

/**
 * JS alias of consumeLastDetectedText.
 */
public fun consumeLastDetectedTextByJs(): String {
	return consumeLastDetectedText()
}
