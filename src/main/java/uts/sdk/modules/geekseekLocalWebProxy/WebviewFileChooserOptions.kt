package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 网页文件选择接管的配置参数。
 */
public open class WebviewFileChooserOptions(
    /**
     * 需要接管文件选择的目标网页 URL。
     */
    @JsonNotNull
    public open var targetUrl: String
) : UTSObject()
