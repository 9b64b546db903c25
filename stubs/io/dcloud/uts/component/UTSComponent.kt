// Stand-in for the uni-app host runtime's io.dcloud.uts.component.UTSComponent (native view component base).
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    val instance: UniSDKInstance,
    val parent: AbsVContainer<*>,
    val componentData: AbsComponentData<*>
) {
    private val watchers = HashMap<String, MutableList<(Any?, Any?) -> Unit>>()
    private val watchedValues = HashMap<String, Any?>()

    /** Receives every `$emit`(event, detail); the host page sets it. */
    var eventHandler: ((String, Any?) -> Unit)? = null

    var hostView: T? = null
        private set

    val `$androidContext`: Context?
        get() = instance.context

    abstract fun NVLoad(): T
    open fun NVLoaded() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
    open fun unmounted() {}
    open fun `$init`() {}

    fun `$emit`(event: String, detail: Any?) {
        eventHandler?.invoke(event, detail)
    }

    fun `$watch`(name: String, callback: (Any?, Any?) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add(callback)
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val old = watchedValues[name]
        watchedValues[name] = value
        watchers[name]?.toList()?.forEach { it(value, old) }
    }

    /** The host's mount: init, create the view, then loaded. */
    fun mount(): T {
        `$init`()
        val view = NVLoad()
        hostView = view
        NVLoaded()
        return view
    }

    /** The host's unmount: before-unload, unloaded, then unmounted. */
    fun unmount() {
        NVBeforeUnload()
        NVUnloaded()
        hostView = null
        unmounted()
    }
}
