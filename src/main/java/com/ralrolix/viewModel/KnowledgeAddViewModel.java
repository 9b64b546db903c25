/*
 * Sends two kinds of knowledge-add requests, by identifier or by web link, through
 * RxLifecycleBinder bound to a stored lifecycle owner, and turns each reply into either a
 * KnowledgeAdd on result or a message on errorMessage. Callers should obtain the model through
 * create, which sets the owner before any request is made; both request methods read that owner.
 * Both outputs are declared as MutableLiveData but built as SingleLiveEvent.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.knowledge.KnowledgeAdd;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;
import com.tencent.mmkv.MMKV;

public class KnowledgeAddViewModel extends ViewModel {

    private final MutableLiveData<KnowledgeAdd> result = new SingleLiveEvent<>();
    private final MutableLiveData<String> errorMessage = new SingleLiveEvent<>();

    private LifecycleOwner lifecycleOwner;

    /**
     * Fetches the activity-scoped instance, so repeated calls from one activity return the same
     * model, and binds it to that activity as lifecycle owner.
     */
    public static KnowledgeAddViewModel create(FragmentActivity activity) {
        KnowledgeAddViewModel viewModel = new ViewModelProvider(activity).get(KnowledgeAddViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }


    public void add(String identify) {
        RxLifecycleBinder.subscribeWithLifecycle(HttpApiService.knowledgeChatAdd(identify),
                lifecycleOwner,
                data -> { // onNext
                    // The reply is parsed with KnowledgeAdd as the data type, which is what the
                    // cast below relies on.
                    CommonResponse r = CommonResponse.fromJson(data, KnowledgeAdd.class);
                    if (r.isSuccess()) {
                        KnowledgeAdd obj = (KnowledgeAdd) r.getData();
                        // The identifier that was sent is copied onto the result, so observers get
                        // it back along with the server data.
                        obj.setIdentifier(identify);
                        result.setValue(obj); // set value
                        MMKV mmkv = MmkvManager.getInstance().mmkv;
                        if (null != mmkv) {
                            // After a successful add the stored knowledge count is set to 1 rather
                            // than incremented, and the write is skipped when MMKV is not
                            // available.
                            mmkv.encode(MmkvManager.KNOWLEDGE_COUNT, 1);
                        }
                    } else {
                        errorMessage.setValue(r.getMsg());
                        Log.e("KnowledgeAddViewModel", "add: " + r.getMsg());
                    }
                },
                throwable -> { // error
                    throwable.printStackTrace();
                    // Transport failures reach the same errorMessage stream as server-side
                    // rejections, with the exception message as the text.
                    errorMessage.setValue(throwable.getMessage());
                });
    }

    public LiveData<KnowledgeAdd> getResult() {
        return result;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    /**
     * 添加网页链接知识库
     *
     * @param url 地址
     */
    public void addUrl(String url) {
        RxLifecycleBinder.subscribeWithLifecycle(HttpApiService.knowledgeAddUrl(url),
                lifecycleOwner,
                data -> { // onNext
                    CommonResponse r = CommonResponse.fromJson(data, KnowledgeAdd.class);
                    if (r.isSuccess()) {
                        KnowledgeAdd obj = (KnowledgeAdd) r.getData();
                        // Unlike add, the link is not copied onto the result and the stored
                        // knowledge count is left unchanged.
                        result.setValue(obj); // set value
                    } else {
                        errorMessage.setValue(r.getMsg());
                        Log.e("KnowledgeAddViewModel", "add: " + r.getMsg());
                    }
                },
                throwable -> { // error
                    throwable.printStackTrace();
                    errorMessage.setValue(throwable.getMessage());
                });
    }
}
