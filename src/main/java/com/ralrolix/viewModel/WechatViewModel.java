/*
 * Sends WeChat login, bind and unbind requests through UmpService and posts each ApiResponse,
 * including errors wrapped by BaseViewModel, into its own LiveData. login and bind turn an
 * authorization code into a WechatRequest; unbind takes no input. result and errorMessage are
 * exposed, but nothing in this class sets them.
 */
package com.ralrolix.viewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralrolix.model.UserInfoData;
import com.ralrolix.model.WechatLogin;
import com.ralrolix.model.request.WechatRequest;
import com.ralrolix.net.ApiClient;
import com.ralrolix.net.ApiResponse;
import com.ralrolix.net.BusinessResponse;
import com.ralrolix.net.service.UmpService;

import io.reactivex.rxjava3.core.Observable;

public class WechatViewModel extends BaseViewModel {

    private final UmpService umpService;
    private final SingleLiveEvent<BusinessResponse<WechatLogin>> result;
    private final SingleLiveEvent<String> errorMessage;
    /**
     * MutableLiveData keeps its last value, so a newly attached observer receives the previous
     * response again.
     */
    private final MutableLiveData<ApiResponse<WechatLogin>> loginResult;
    private final MutableLiveData<ApiResponse<UserInfoData>> bindResult;
    private final MutableLiveData<ApiResponse<Void>> unbindResult;

    public WechatViewModel() {
        super();
        this.umpService = ApiClient.getService(UmpService.class);
        result = new SingleLiveEvent<>();
        errorMessage = new SingleLiveEvent<>();
        loginResult = new MutableLiveData<>();
        bindResult = new MutableLiveData<>();
        unbindResult = new MutableLiveData<>();
    }

    public LiveData<ApiResponse<WechatLogin>> getLoginResult() {
        return loginResult;
    }

    public LiveData<ApiResponse<UserInfoData>> getBindResult() {
        return bindResult;
    }

    public LiveData<ApiResponse<Void>> getUnbindResult() {
        return unbindResult;
    }

    public void login(String code) {
        // The code is wrapped by WechatRequest.fromCode; each call replaces loginResult's value
        // when its response arrives.
        Observable<ApiResponse<WechatLogin>> request = umpService.wechatLogin(WechatRequest.fromCode(code));
        httpRequest(request, loginResult::setValue);
    }

    public void unbind() {
        // Takes no arguments, so the request carries no code or key; the response type is Void and
        // only its outcome reaches unbindResult.
        Observable<ApiResponse<Void>> request = umpService.wechatUnbind();
        httpRequest(request, unbindResult::setValue);
    }

    public void bind(String code) {
        // Same path as login, but the response carries UserInfoData and goes to bindResult.
        Observable<ApiResponse<UserInfoData>> request = umpService.wechatBind(WechatRequest.fromCode(code));
        httpRequest(request, bindResult::setValue);
    }

    public SingleLiveEvent<BusinessResponse<WechatLogin>> getResult() {
        return result;
    }

    public SingleLiveEvent<String> getErrorMessage() {
        return errorMessage;
    }
}
