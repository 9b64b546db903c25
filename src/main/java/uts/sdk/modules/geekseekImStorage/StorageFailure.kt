package uts.sdk.modules.geekseekImStorage

/**
 * An exception whose message is the error code it carries.
 */
private class StorageFailure(val code: String) : RuntimeException(code)
