package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 取消网页文件选择接管的配置参数。
 */
public open class WebviewFileChooserStopOptions(
    /**
     * 需要取消注册的监听标识。
     */
    @JsonNotNull
    public open var listenerId: String
) : UTSObject()
