/*
 * Retrofit interface for user endpoints: bind and login POST a code in the body, while unbind and
 * the user info query POST with no body. Login yields a WechatLogin with tokens and user info,
 * bind and the query yield UserInfoData, and unbind carries no data.
 */
package com.ralrolix.net.service;

import com.ralrolix.model.UserInfoData;
import com.ralrolix.model.WechatLogin;
import com.ralrolix.model.request.WechatRequest;
import com.ralrolix.net.ApiResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UmpService {

    /**
     * 微信绑定
     */
    @POST("ump/user/bind_wx")
    Observable<ApiResponse<UserInfoData>> wechatBind(@Body WechatRequest request);

    /**
     * 微信解绑
     */
    @POST("ump/user/unbind_wx")
    Observable<ApiResponse<Void>> wechatUnbind();

    /**
     * 微信登录
     */
    @POST("ump/user/login_by_wx_open_sdk")
    Observable<ApiResponse<WechatLogin>> wechatLogin(@Body WechatRequest request);

    /**
     * 查询用户信息
     */
    @POST("ump/user/get_user_info")
    Observable<ApiResponse<UserInfoData>> getUserInfo();

}
