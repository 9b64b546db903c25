// Stand-in for the uni-app host runtime's io.dcloud.uts.UTSCallback (a JS function handed to native code).
package io.dcloud.uts

open class UTSCallback(private val handler: ((Array<out Any?>) -> Any?)? = null) {
    /** Slot where the modules cache their Kotlin wrapper of this callback. */
    var fnJS: Any? = null

    open operator fun invoke(vararg args: Any?): Any? = handler?.invoke(args)
}
