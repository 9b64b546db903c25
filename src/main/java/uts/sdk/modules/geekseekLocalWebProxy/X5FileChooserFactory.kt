/*
 * Wraps the given registration and original object in an X5WebviewFileChooserClient.
 */
package uts.sdk.modules.geekseekLocalWebProxy

object X5FileChooserFactory {
    fun create(owner: WebviewFileChooser.Registration, original: Any): Any {
        return X5WebviewFileChooserClient(owner, original)
    }
}
