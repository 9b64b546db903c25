/*
 * Holds two SingleLiveEvent fields typed ApiResponse<String>, named for bind and unbind results;
 * bind, unbind and getUserInfo have empty bodies and post nothing.
 */
package com.ralrolix.net;

import com.ralrolix.viewModel.BaseViewModel;
import com.ralrolix.viewModel.SingleLiveEvent;

public class DemoViewModel extends BaseViewModel {

    private final SingleLiveEvent<ApiResponse<String>> bindResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<ApiResponse<String>> unbindResult = new SingleLiveEvent<>();

    public void unbind() {

    }

    public void bind(String token) {

    }

    public void getUserInfo() {

    }

}
