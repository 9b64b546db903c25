/*
 * Asks the server to remove a knowledge entry by id. On success it posts a KnowledgeRemove built
 * from the caller's own arguments, and a rejection or failure posts the message. Requests are
 * bound through RxLifecycleBinder to the owner set in create or setLifecycleOwner.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.knowledge.KnowledgeRemove;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

public class KnowledgeRemoveViewModel extends ViewModel {
    private final MutableLiveData<KnowledgeRemove> result = new SingleLiveEvent<>();
    private final MutableLiveData<String> errorMessage = new SingleLiveEvent<>();

    private LifecycleOwner lifecycleOwner;

    /**
     * Returns the activity-scoped instance, so calls from the same activity share one model, and
     * sets that activity as owner.
     */
    public static KnowledgeRemoveViewModel create(FragmentActivity activity) {
        KnowledgeRemoveViewModel viewModel = new ViewModelProvider(activity).get(KnowledgeRemoveViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }

    public LiveData<KnowledgeRemove> getResult() {
        return result;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set the value for {@link #lifecycleOwner}.
     *
     * @param lifecycleOwner the lifecycle owner.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    /**
     * Passes -1 as the position when the caller has none, and the value is echoed back unchanged.
     */
    public void remove(String knowledgeId) {
        remove(knowledgeId, -1);
    }

    public void remove(String knowledgeId, int position) {
        RxLifecycleBinder.subscribeWithLifecycle(HttpApiService.knowledgeRemove(knowledgeId),
                lifecycleOwner, data -> {
                    // The data type is String and the data itself is not read; only the success
                    // flag and message are used.
                    CommonResponse r = CommonResponse.fromJson(data, String.class);
                    if (r.isSuccess()) {
                        // Built locally from the arguments: knowledgeId fills both the knowledge
                        // id and the identifier fields, and position is echoed back as given.
                        KnowledgeRemove ret = new KnowledgeRemove();
                        ret.setKnowledgeId(knowledgeId);
                        ret.setIdentifier(knowledgeId);
                        ret.setPosition(position); // set position
                        result.setValue(ret); // set value
                    } else {
                        Log.e("KnowledgeRemoveViewModel", "remove: " + r.getMsg());
                        errorMessage.setValue(r.getMsg());
                    }
                }, throwable -> {
                    // Network errors are printed, logged and posted to the same errorMessage
                    // stream as server rejections.
                    throwable.printStackTrace();
                    Log.e("KnowledgeRemoveViewModel", "remove: " + throwable.getMessage());
                    errorMessage.setValue(throwable.getMessage());
                });
    }
}
