// Stand-in for the uni-app host runtime's io.dcloud.uts.UTSObject (base of typed option/result objects).
package io.dcloud.uts

open class UTSObject {
    override fun toString(): String = JSON.stringify(this)
}
