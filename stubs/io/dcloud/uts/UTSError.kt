// Stand-in for the uni-app host runtime's io.dcloud.uts.UTSError (the JS Error).
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)
