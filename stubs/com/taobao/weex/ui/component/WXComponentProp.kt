// Stand-in for the Weex runtime's com.taobao.weex.ui.component.WXComponentProp (marks a prop setter).
package com.taobao.weex.ui.component

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WXComponentProp(val name: String)
