// Stand-in for the uni-app host runtime's io.dcloud.feature.uniapp.ui.action.AbsComponentData (component data).
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
