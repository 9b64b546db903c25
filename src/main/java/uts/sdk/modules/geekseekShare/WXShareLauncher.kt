/*
 * Shares a local or content file to WeChat through the WeChat open SDK, which it reaches entirely
 * by reflection, so no SDK type is referenced at compile time. shareFile builds a WXFileObject
 * that holds a Uri from WXShareContentProvider and grants the com.tencent.mm package read access
 * to that Uri. It wraps the object in a WXMediaMessage with a title, a description and an optional
 * PNG thumbnail, puts the message in a SendMessageToWX.Req, and sends it through a newly created
 * and registered API instance. shareFile returns a string, which is empty on success and readable
 * error text otherwise, while isWXAppInstalled turns every failure into false.
 */
package uts.sdk.modules.geekseekShare

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.File

class WXShareLauncher {
	companion object {
		@JvmStatic
		fun isWXAppInstalled(context: Context, appId: String): Boolean {
			// Any failure, including absent SDK classes, yields false rather than an exception.
			return try {
				val api = createWXApi(context, appId)
				val method = api.javaClass.getMethod("isWXAppInstalled")
				(method.invoke(api) as? Boolean) ?: false
			} catch (_: Throwable) {
				false
			}
		}

		@JvmStatic
		fun shareFile(context: Context, appId: String, filePath: String, fileName: String, title: String, description: String, thumbImagePath: String, scene: Int, transaction: String): String {
			return try {
				val fileObjClass = Class.forName("com.tencent.mm.opensdk.modelmsg.WXFileObject")
				val fileObj = fileObjClass.getConstructor().newInstance()
				// The file object carries the provider Uri as a string, not the raw path, and this
				// Uri pairs with the read grant made in createSharableUri.
				val shareUri = createSharableUri(context, filePath, fileName)
				fileObjClass.getField("filePath").set(fileObj, shareUri.toString())
				val fileExtension = extractFileExtension(fileName)
				// Only a non-blank extension is written, and a missing fileExtension field is
				// tolerated, so a name such as "notes" leaves the field at its default.
				if (fileExtension.isNotBlank()) {
					try {
						fileObjClass.getField("fileExtension").set(fileObj, fileExtension)
					} catch (_: Throwable) {
						// Ignore sdk variants without fileExtension.
					}
				}
				// A blank title falls back to the display name: title "", fileName "" and filePath
				// "/data/x/report.pdf" give "report.pdf".
				val message = createMessage(
					if (title.isNotBlank()) title else resolveDisplayName(filePath, fileName),
					description,
					thumbImagePath
				)
				message.javaClass.getField("mediaObject").set(message, fileObj)
				sendReq(context, appId, createMessageReq(transaction, scene, message))
			} catch (e: ClassNotFoundException) {
				"wechat sdk is missing in current custom base: " + (e.message ?: e.javaClass.simpleName)
			} catch (e: Throwable) {
				"wechat file share failed: " + (e.message ?: e.javaClass.simpleName)
			}
		}

		private fun createSharableUri(context: Context, sourcePath: String, displayNameHint: String): Uri {
			val uri = WXShareContentProvider.registerShareUri(context, sourcePath, displayNameHint)
			// The grant lets that package read the Uri, which it is not otherwise permitted to
			// open.
			context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
			return uri
		}

		private fun resolveDisplayName(filePath: String, fileName: String): String {
			if (fileName.isNotBlank()) {
				return fileName
			}
			if (filePath.startsWith("content://")) {
				return "shared-file"
			}
			return File(filePath).name
		}

		/**
		 * Returns the text after the last dot of the trimmed name, or "" when there is none:
		 * "a.tar.gz" gives "gz", while ".hidden" (dot at 0) and "file." (dot last) both give "".
		 */
		private fun extractFileExtension(fileName: String): String {
			val trimmedName = fileName.trim()
			if (trimmedName.isEmpty()) {
				return ""
			}
			val lastDotIndex = trimmedName.lastIndexOf('.')
			if (lastDotIndex <= 0 || lastDotIndex >= trimmedName.length - 1) {
				return ""
			}
			return trimmedName.substring(lastDotIndex + 1)
		}

		private fun createMessage(title: String, description: String, thumbImagePath: String): Any {
			val messageClass = Class.forName("com.tencent.mm.opensdk.modelmsg.WXMediaMessage")
			val message = messageClass.getConstructor().newInstance()
			messageClass.getField("title").set(message, title)
			messageClass.getField("description").set(message, description)
			// A null thumbnail leaves thumbData unset and does not fail the share.
			buildThumbData(thumbImagePath)?.let { thumb ->
				messageClass.getField("thumbData").set(message, thumb)
			}
			return message
		}

		private fun createMessageReq(transaction: String, scene: Int, message: Any, isText: Boolean = false): Any {
			val reqClass = Class.forName("com.tencent.mm.opensdk.modelmsg.SendMessageToWX\$Req")
			val req = reqClass.getConstructor().newInstance()
			reqClass.getField("transaction").set(req, transaction)
			reqClass.getField("scene").setInt(req, scene)
			reqClass.getField("message").set(req, message)
			// bText is written only when the SDK variant has that field; file shares pass false.
			setBooleanFieldIfPresent(reqClass, req, "bText", isText)
			return req
		}

		private fun setBooleanFieldIfPresent(targetClass: Class<*>, target: Any, fieldName: String, value: Boolean) {
			try {
				val field = targetClass.getField(fieldName)
				field.setBoolean(target, value)
			} catch (_: Throwable) {
				// Optional field can be absent across sdk variants.
			}
		}

		/**
		 * Decodes the image and re-encodes it as PNG bytes; a blank path, an undecodable file or
		 * any exception gives null.
		 */
		private fun buildThumbData(thumbImagePath: String): ByteArray? {
			if (thumbImagePath.isBlank()) {
				return null
			}
			return try {
				val bitmap: Bitmap = BitmapFactory.decodeFile(thumbImagePath) ?: return null
				val output = ByteArrayOutputStream()
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
				// Recycled right after compression because only the encoded bytes are kept.
				bitmap.recycle()
				val bytes = output.toByteArray()
				output.close()
				bytes
			} catch (_: Throwable) {
				null
			}
		}

		private fun sendReq(context: Context, appId: String, req: Any): String {
			val api = createWXApi(context, appId)
			val saved = api.javaClass
				.getMethod("sendReq", Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq"))
				.invoke(api, req)
			// Only a Boolean true counts as success; null or any other return value maps to the
			// generic failure text.
			return if (saved is Boolean && saved) {
				""
			} else {
				"wechat share request failed"
			}
		}

		/**
		 * Creates a new API instance on every call and registers appId on it, so each installation
		 * check and each send registers again.
		 */
		private fun createWXApi(context: Context, appId: String): Any {
			val factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
			val createWXAPI = factoryClass.getMethod(
				"createWXAPI",
				Context::class.java,
				String::class.java,
				Boolean::class.javaPrimitiveType
			)
			// Static factory call, hence the null receiver; the third argument is false.
			val api = createWXAPI.invoke(null, context, appId, false)
				?: throw IllegalStateException("createWXAPI returned null")
			val registerApp = api.javaClass.getMethod("registerApp", String::class.java)
			registerApp.invoke(api, appId)
			return api
		}
	}
}
