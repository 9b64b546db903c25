// Stand-in for the uni-app host runtime's io.dcloud.uts.Date (only Date.now()).
package io.dcloud.uts

class Date {
    companion object {
        @JvmStatic
        fun now(): Number = System.currentTimeMillis()
    }
}
