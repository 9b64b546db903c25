/*
 * Asks the server which of the given knowledge ids have a web entry and publishes an ordered
 * id-to-string map, or an error message. Instances are meant to come from create, which also
 * stores the activity as the lifecycle owner that query hands to RxLifecycleBinder. Calling query
 * before any owner is set passes null to the binder. Results and errors leave as single-shot
 * events exposed as LiveData.
 */
package com.ralrolix.viewModel;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.net.GsonConverter;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebReferenceViewModel extends ViewModel {
    private final SingleLiveEvent<Map<String, String>> result = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();
    /**
     * Set by create or by setLifecycleOwner, and read on every query.
     */
    private LifecycleOwner lifecycleOwner;

    public static WebReferenceViewModel create(FragmentActivity activity) {
        // ViewModelProvider returns the same instance for the same activity, so each create call
        // points the owner back at that activity.
        WebReferenceViewModel viewModel = new ViewModelProvider(activity).get(WebReferenceViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }

    public void query(List<String> knowledgeIds) {
        // The id list is captured in the lambda so the reply can be filtered and ordered against
        // it.
        RxLifecycleBinder.subscribeWithLifecycle(HttpApiService.knowledgeWebExist(knowledgeIds), lifecycleOwner,
                responseJson -> handleQueryResult(knowledgeIds, responseJson),
                this::handleQueryError);
    }

    /**
     * The callbacks are declared to throw Throwable, so JSON or cast failures here propagate to
     * the binder rather than being caught locally.
     */
    private void handleQueryResult(List kIds, String responseJson) throws Throwable {
        CommonResponse<Map<String, String>> response = GsonConverter.convert(responseJson, new GsonConverter.TypeReference<CommonResponse<Map<String, String>>>() {
        });
        if (response.isSuccess()) {
            // The typed map is rebuilt as a JSONObject so that has and optString can look up each
            // requested id.
            JSONObject data = new JSONObject(response.getData());
            Map<String, String> outMap = new LinkedHashMap<>();
            // Only requested ids present in the data are kept, in request order, and a
            // LinkedHashMap preserves that order. For example, ids [a, b, c] with data {c:"u",
            // a:"v"} give {a:"v", c:"u"}. A duplicate id collapses into one entry.
            for (Object kId : kIds) {
                if (data.has((String) kId)) {
                    outMap.put((String) kId, data.optString((String) kId));
                }
            }
            result.setValue(outMap);
        } else {
            errorMessage.setValue(response.getMsg());
        }
    }

    private void handleQueryError(Throwable throwable) throws Throwable {
        throwable.printStackTrace();
        // The message may be null, in which case observers receive null.
        errorMessage.setValue(throwable.getMessage());
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Map<String, String>> getResult() {
        return result;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

}
