package uts.sdk.modules.geekseekQrscan

/**
 * Callback contract shared by the native scan view and the Vue view component.
 */
public interface GeekseekQRCodeScanListener {
	/**
	 * AndroidScanListener also writes each detected text to the shared cache.
	 */
	fun onDetect(text: String)
	fun onError(code: String, message: String)
}
