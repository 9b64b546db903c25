// Stand-in for the uni-app host runtime's io.dcloud.feature.uniapp.ui.component.AbsVContainer (parent container).
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
