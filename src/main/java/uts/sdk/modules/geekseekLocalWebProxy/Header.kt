package uts.sdk.modules.geekseekLocalWebProxy

/**
 * One HTTP header line as read or injected; the name keeps the case it was given in.
 */
internal data class Header(val name: String, val value: String)
