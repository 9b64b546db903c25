/*
 * Hosts the native QR scan view inside a FrameLayout and keeps it in step with the active and
 * scanInterval props. Each prop setter stores the value and dispatches a watch. The watchers
 * registered in $init call applyNativeState, which pushes the resolved interval and then the
 * active flag to the view. NVLoad creates the view and its listener, and NVLoaded applies the
 * current state. NVBeforeUnload deactivates the view and detaches the listener, then NVUnloaded
 * releases the view and clears both references.
 */
package uts.sdk.modules.geekseekQrscan

import android.content.Context
import android.widget.FrameLayout
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.compareTo
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.component.UTSComponent

/**
 * `geekseek-qrscan` 的 uvue 组件承载层。
 *
 * - 负责将 `active`、`scanInterval` 等组件属性同步到原生扫码 View。
 * - 负责在 `detect/error` 事件中，把识别结果写入页面层可读的共享缓存。
 * - 管理原生 View 加载与释放阶段的状态切换。
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public open class GeekseekQrscanViewComponent : UTSComponent<FrameLayout> {
	open var active: Boolean = false
	open var scanInterval: Number = 900
	open var nativeView: GeekseekQRCodeScanView? = null
	open var nativeListener: AndroidScanListener? = null

	constructor(
		instance: UniSDKInstance,
		parent: AbsVContainer<*>,
		componentData: AbsComponentData<*>
	) : super(instance, parent, componentData)

	override fun NVLoad(): FrameLayout {
		// 复用 uvue 统一的 FrameLayout 容器，内部真正挂载原生扫码 View。
		val container = FrameLayout(`$androidContext`!!)
		// Falls back to the component context when the host Activity lookup throws, including a
		// null result turned into an exception by the !!.
		var originActivity: Context = `$androidContext`!!
		try {
			// 优先拿当前的宿主 Activity。
			originActivity = UTSAndroid.getUniActivity()!!
		} catch (e: Throwable) {
			originActivity = `$androidContext`!!
		}
		val view = GeekseekQRCodeScanView(originActivity)
		container.addView(
			view,
			FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
		)
		this.nativeView = view
		// The listener caches detected text and emits detect and error events through this
		// component.
		this.nativeListener = AndroidScanListener(this)
		view.setEventListener(this.nativeListener)
		return container
	}

	override fun NVLoaded() {
		applyNativeState()
	}

	override fun NVBeforeUnload() {
		this.nativeView?.setScannerActive(false)
		this.nativeView?.setEventListener(null)
	}

	override fun NVUnloaded() {
		this.nativeView?.release()
		this.nativeView = null
		this.nativeListener = null
	}

	override fun unmounted() {
		// Only the listener reference is dropped here; the view itself is released in NVUnloaded.
		this.nativeListener = null
	}

	/** 手动启动当前原生扫码 View，供 uvue 组件脚本侧复用。 */
	@JSMethod(uiThread = false)
	public open fun start() {
		this.nativeView?.setScannerActive(true)
	}

	/** 手动停止当前原生扫码 View。 */
	@JSMethod(uiThread = false)
	public open fun stop() {
		this.nativeView?.setScannerActive(false)
	}

	/** 恢复识别请求。 */
	@JSMethod(uiThread = false)
	public open fun resume() {
		this.nativeView?.resumeDetection()
	}

	/**
	 * 将逻辑间隔转换为原生帧采样节奏。
	 * 这里保留一个最小保护阈值。
	 */
	@JSMethod(uiThread = false)
	public open fun resolveScanInterval(): Number {
		// For example, 1200 is returned as is, 120 is raised to 300, and zero, negatives or
		// non-numbers fall back to 900.
		val rawValue = this.scanInterval
		if (UTSAndroid.`typeof`(rawValue) == "number") {
			if (rawValue >= 300) {
				return rawValue // rawValue >= 300
			}
			if (rawValue > 0) {
				return 300
			}
		}
		return 900
	}

	/**
	 * 把最新的 `active` 与 `scanInterval` 统一同步到原生 View。
	 */
	@JSMethod(uiThread = false)
	public open fun applyNativeState() {
		// Does nothing before NVLoad has created the view or after NVUnloaded has cleared it.
		val view = this.nativeView ?: return
		view.setScanIntervalMs(resolveScanInterval().toDouble())
		view.setScannerActive(this.active)
	}

	override fun `$init`() {
		this.`$watch`("active", { _, _ ->
			this.applyNativeState()
		})
		this.`$watch`("scanInterval", { _, _ ->
			this.applyNativeState()
		})
	}

	@WXComponentProp(name = "active")
	public open fun componentSetActive(value: Boolean): Unit {
		this.active = value
		this.`$componentWatchDispatch`("active", value)
	}

	@WXComponentProp(name = "scanInterval")
	public open fun componentSetScanInterval(value: Number): Unit {
		this.scanInterval = value
		this.`$componentWatchDispatch`("scanInterval", value)
	}
}
