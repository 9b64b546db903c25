// Stand-in for the Weex runtime's com.taobao.weex.annotation.JSMethod (marks methods callable from JS).
package com.taobao.weex.annotation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class JSMethod(val uiThread: Boolean = true)
