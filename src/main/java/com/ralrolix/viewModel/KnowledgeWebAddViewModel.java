/*
 * Sends a web reference to be added to the knowledge store and reports the outcome through two
 * LiveData streams. result carries the added item tagged with the caller's position; errorMessage
 * carries the server message or the exception text. create, or setLifecycleOwner, must come before
 * add, since add passes the stored owner to RxLifecycleBinder.
 */
package com.ralrolix.viewModel;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.model.knowledge.KnowledgeAdd;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

public class KnowledgeWebAddViewModel extends ViewModel {

    private LifecycleOwner lifecycleOwner;
    private final MutableLiveData<KnowledgeAdd> result = new SingleLiveEvent<>();
    private final MutableLiveData<String> errorMessage = new SingleLiveEvent<>();


    /**
     * ViewModelProvider returns one instance per activity, so each call re-binds that shared
     * instance to the given activity.
     */
    public static KnowledgeWebAddViewModel create(FragmentActivity context) {
        final ViewModelProvider provider = new ViewModelProvider(context);
        KnowledgeWebAddViewModel addViewModel = provider.get(KnowledgeWebAddViewModel.class);
        addViewModel.setLifecycleOwner(context);
        return addViewModel;
    }

    private void processAddResponse(int position, String response) {
        CommonResponse<KnowledgeAdd> commonResponse = CommonResponse.fromJson(response, KnowledgeAdd.class);
        if (commonResponse.isSuccess()) {
            KnowledgeAdd knowledgeAdd = commonResponse.getData();
            // The position given to add is copied onto the reply so the observer can tell which
            // entry it belongs to; add(ref, 3) yields a result with position 3.
            knowledgeAdd.setPosition(position);
            result.setValue(knowledgeAdd);
        } else {
            errorMessage.setValue(commonResponse.getMsg());
        }
    }

    private void processAddError(Throwable throwable) {
        errorMessage.setValue(throwable.getMessage());
    }


    public void add(ReferenceData referenceData, int position) {
        RxLifecycleBinder.bind(HttpApiService.knowledgeWebAdd(referenceData), lifecycleOwner,
                response -> processAddResponse(position, response),
                this::processAddError);
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<KnowledgeAdd> getResult() {
        return result;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
