// Stand-in for the uni-app host runtime's io.dcloud.uts.JsonNotNull (marks fields JSON.parse<T> requires).
package io.dcloud.uts

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
