/*
 * Carries a storage error code as an unchecked exception whose message is that same code.
 */
package uts.sdk.modules.geekseekImStorage

internal class StorageFailure(val code: String) : RuntimeException(code)
