/*
 * Sends a share-to-session request for one chat session id and exposes the parsed reply and any
 * error message as LiveData. Instances come from create, which fetches the activity-scoped
 * ViewModel and points its lifecycle owner at that activity before shareToSession is called.
 * Subscription of the request is handed to RxLifecycleBinder together with that owner and the two
 * handlers.
 */
package com.ralrolix.viewModel;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.AddShareSession;
import com.ralrolix.model.CommonResponse;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

/**
 * 分享到会话的ViewModel
 */
public class ShareToSessionViewModel extends ViewModel {

    private final SingleLiveEvent<CommonResponse<AddShareSession>> result = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();

    private LifecycleOwner lifecycleOwner;

    /**
     * 创建ViewModel实例
     * @param activity 活动实例
     * @return ShareToSessionViewModel实例
     */
    public static ShareToSessionViewModel create(FragmentActivity activity) {
        // ViewModelProvider returns the same instance for the same activity, so calling create
        // again reuses it and only replaces the lifecycle owner.
        ShareToSessionViewModel viewModel = new ViewModelProvider(activity).get(ShareToSessionViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }

    /**
     * 设置生命周期拥有者
     * @param lifecycleOwner 生命周期拥有者
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    /**
     * 分享到会话
     * @param chatSessionId 会话ID
     */
    public void shareToSession(String chatSessionId) {
        // Uses whichever owner was set last; create is the path that sets it.
        RxLifecycleBinder.subscribeWithLifecycle(HttpApiService.shareToSession(chatSessionId), lifecycleOwner,
                this::processShareResponse,
                this::processShareError);
    }

    /**
     * 处理分享响应
     */
    private void processShareResponse(String response) {
        // The raw response string is parsed with AddShareSession as the data type and posted
        // whatever its code says.
        CommonResponse<AddShareSession> commonResponse = CommonResponse.fromJson(response, AddShareSession.class);
        result.setValue(commonResponse);
    }

    /**
     * 处理分享错误
     */
    private void processShareError(Throwable throwable) {
        throwable.printStackTrace();
        // The posted message may be null.
        errorMessage.setValue(throwable.getMessage());
    }

    /**
     * 获取结果LiveData
     * @return 结果LiveData
     */
    public LiveData<CommonResponse<AddShareSession>> getResult() {
        return result;
    }

    /**
     * 获取错误信息LiveData
     * @return 错误信息LiveData
     */
    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }
}
