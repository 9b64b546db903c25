package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 网页文件选择接管的注册 / 取消注册结果对象。
 *
 * - `ok=true` 时，`listenerId` 为监听标识；
 * - `ok=false` 时，通过 `errorCode` 与 `errorMessage` 获取失败原因。
 */
public open class WebviewFileChooserResult(
    /**
     * 是否成功注册或取消注册。
     */
    @JsonNotNull
    public open var ok: Boolean = false,
    /**
     * 注册成功后生成的监听标识。
     */
    public open var listenerId: String? = null,
    /**
     * 失败时的错误码。
     */
    public open var errorCode: String? = null,
    /**
     * 失败时的错误描述。
     */
    public open var errorMessage: String? = null
) : UTSObject()
