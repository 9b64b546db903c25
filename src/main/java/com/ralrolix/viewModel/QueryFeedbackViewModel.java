/*
 * Sends a query feedback request and reports the parsed QueryFeedback or an error message to
 * observers. create fetches the activity-scoped instance and binds it to that activity, whose
 * lifecycle query hands to RxLifecycleBinder. The reply is then parsed, and either result or
 * errorMessage is set.
 */
package com.ralrolix.viewModel;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.QueryFeedback;
import com.ralrolix.net.GsonConverter;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

public class QueryFeedbackViewModel extends ViewModel {

    private LifecycleOwner lifecycleOwner;
    private final SingleLiveEvent<QueryFeedback> result = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();


    public static QueryFeedbackViewModel create(FragmentActivity context) {
        final ViewModelProvider provider = new ViewModelProvider(context);
        QueryFeedbackViewModel addViewModel = provider.get(QueryFeedbackViewModel.class);
        addViewModel.setLifecycleOwner(context);
        return addViewModel;
    }

    private void handleQueryResponse(String response) {
        // The empty anonymous subclass keeps the full generic type CommonResponse<QueryFeedback>
        // at runtime, which a class literal cannot express, so data is parsed as QueryFeedback.
        CommonResponse<QueryFeedback> commonResponse = GsonConverter.convert(response, new GsonConverter.TypeReference<CommonResponse<QueryFeedback>>() {
        });
        if (commonResponse.isSuccess()) {
            QueryFeedback feedback = commonResponse.getData();
            result.setValue(feedback);
        } else {
            errorMessage.setValue(commonResponse.getMsg());
        }
    }

    private void handleQueryError(Throwable throwable) {
        // The stack trace goes to standard error before the message, which may be null, is
        // published.
        throwable.printStackTrace();
        errorMessage.setValue(throwable.getMessage());
    }


    public void query(String query, int aigc) {
        RxLifecycleBinder.bind(HttpApiService.queryFeedback(query, aigc), lifecycleOwner,
                this::handleQueryResponse,
                this::handleQueryError);
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<QueryFeedback> getResult() {
        return result;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
