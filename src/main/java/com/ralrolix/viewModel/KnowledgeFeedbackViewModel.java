/*
 * Sends a user's feedback on one knowledge entry of a chat message as a JSON body. It reports
 * acceptance as a knowledgeId and feedback pair, rejection or failure as a message, and progress
 * through loading. feedback builds the request with requestFeedback and binds it to the lifecycle
 * owner set by create. Because the setter is private, create is the only way to set that owner.
 */
package com.ralrolix.viewModel;

import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.net.HttpClient;
import com.ralrolix.utils.RxLifecycleBinder;

import io.reactivex.rxjava3.core.Observable;

import org.json.JSONObject;

public class KnowledgeFeedbackViewModel extends ViewModel {

    /**
     * Holds the knowledgeId and feedback value of a request the server accepted.
     */
    private final SingleLiveEvent<Pair<String, String>> requestResult = new SingleLiveEvent<>();
    private final MutableLiveData<String> errorMessage = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> loading = new SingleLiveEvent<>();


    private LifecycleOwner lifecycleOwner;

    public static KnowledgeFeedbackViewModel create(FragmentActivity activity) {
        KnowledgeFeedbackViewModel viewModel = new ViewModelProvider(activity).get(KnowledgeFeedbackViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }


    private void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }


    /**
     * Loading becomes true in the start callback and false in the finally callback; the error
     * callback only posts the message.
     */
    public void feedback(String chatSessionId, String messageId, String knowledgeId, String feedback) {
        RxLifecycleBinder.subscribeWithLifecycleAndFinally(requestFeedback(chatSessionId, messageId, knowledgeId, feedback),
                lifecycleOwner,
                data -> {
                    try {
                        // The data type is String; only isSuccess and getMsg are read from this
                        // response.
                        CommonResponse r = CommonResponse.fromJson(data, String.class);
                        JSONObject j = new JSONObject(data); // throws if the body is not valid JSON
                        if (r.isSuccess()) {
                            // Echoes the caller's own arguments rather than server data, which
                            // identifies the entry the feedback belongs to.
                            requestResult.setValue(new Pair<>(knowledgeId, feedback)); // set result
                        } else {
                            errorMessage.setValue(r.getMsg());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        errorMessage.setValue(e.getMessage()); // set value
                    }
                },
                throwable -> errorMessage.setValue(throwable.getMessage()),
                () -> { // on Start
                    loading.setValue(true);
                }, () -> { // on finally
                    loading.setValue(false);
                });
    }

    public LiveData<Pair<String, String>> getRequestResult() {
        return requestResult;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> isLoading() {
        return loading;
    }

    /**
     * Returns the raw request Observable with none of the LiveData handling, and sends flag as the
     * feedback field.
     */
    public Observable<String> requestFeedback(String chatSessionId, String messageId, String knowledgeId, String flag) {
        JSONObject param = new JSONObject();
        try {
            param.put("chatSessionId", chatSessionId);
            param.put("messageId", messageId);
            param.put("knowledgeId", knowledgeId);
            param.put("feedback", flag);
        } catch (Throwable ignore) {
        }
        // The endpoint is fixed, and the parameters are sent as the JSON text of param.
        return HttpClient.makeRequest("https://api.assistant.example/app/api/knowledge/userKnowledge/feedback", param.toString());
    }
}
