package uts.sdk.modules.geekseekQrscan

import android.widget.FrameLayout
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent

/**
 * Native scan view callback used by the UTS view component.
 */
public open class AndroidScanListener(
	private var component: UTSComponent<FrameLayout>
) : GeekseekQRCodeScanListener {
	/**
	 * Each detection overwrites the shared single-scan cache and also emits detect; errors only
	 * emit.
	 */
	override fun onDetect(text: String) {
		// 命令式 API 单次扫码的缓存写入。
		markLastDetectedText(text)
		// 组件事件输出。
		component.`$emit`("detect", _uO(
			"text" to text
		))
	}

	override fun onError(code: String, message: String) {
		// 错误统一通过组件事件向页面层冒泡。
		component.`$emit`("error", _uO(
			"code" to code,
			"message" to message
		))
	}
}
