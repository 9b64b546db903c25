/*
 * Downloads a file from a URL to a given path and reports the outcome through four event streams:
 * the file on success, a parsed InvalidResponseData when the reply is anything other than the
 * success marker, an error message, and a loading flag. The request is handed to RxLifecycleBinder
 * together with a lifecycle owner set by one of the create methods. A model obtained any other way
 * has no owner until setLifecycleOwner is called.
 */
package com.ralrolix.viewModel;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;
import com.google.gson.Gson;

import java.io.File;

public class KnowledgeDownloadViewModel extends ViewModel {

    private LifecycleOwner lifecycleOwner;

    private final SingleLiveEvent<File> downloadResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> isLoading = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();


    /**
     * Maps any reply other than the success marker onto InvalidResponseData.
     */
    private final Gson gson = new Gson();


    /**
     * Get the result.
     *
     * @return the downloaded file.
     */
    public SingleLiveEvent<File> getDownloadResult() {
        return downloadResult;
    }

    /**
     * Get the error message.
     *
     * @return LiveData<String> error message.
     */
    public SingleLiveEvent<String> getErrorMessage() {
        return errorMessage;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    /**
     * Get the loading status.
     *
     * @return LiveData<Boolean> loading status.
     */
    public SingleLiveEvent<Boolean> getIsLoading() {
        return isLoading;
    }

    /**
     * Create an instance of this ViewModel.
     *
     * @param activity the activity
     * @return instance of this ViewModel.
     */
    public static KnowledgeDownloadViewModel create(FragmentActivity activity) {
        KnowledgeDownloadViewModel viewModel = new ViewModelProvider(activity).get(KnowledgeDownloadViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }

    /**
     * Lets the store that scopes the model be a different object from the lifecycle owner the
     * download is bound to.
     */
    public static KnowledgeDownloadViewModel create(ViewModelStoreOwner viewModelStoreOwner, LifecycleOwner lifecycleOwner) {
        KnowledgeDownloadViewModel viewModel = new ViewModelProvider(viewModelStoreOwner).get(KnowledgeDownloadViewModel.class);
        viewModel.setLifecycleOwner(lifecycleOwner);
        return viewModel;
    }

    /**
     * Set the value for {@link #lifecycleOwner}.
     *
     * @param lifecycleOwner the lifecycle owner.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public void downloadFile(String url, File outFile, boolean overwrite) {
        // overwrite is passed straight through to HttpApiService.downloadFile. Loading turns true
        // in the start callback and false in every outcome branch and again in the finally
        // callback, so observers may see false twice for one download.
        RxLifecycleBinder.subscribeWithLifecycleAndFinally(HttpApiService.downloadFile(url, outFile, overwrite),
                lifecycleOwner,
                data -> { // onNext
                    // Only the exact string success counts as a finished download, and the file
                    // posted is the outFile the caller supplied; any other text is parsed as a
                    // JSON error body.
                    if (data.equals("success")) {
                        downloadResult.setValue(outFile); // set value
                        isLoading.setValue(false);
                    } else {
                        try {
                            InvalidResponseData obj = gson.fromJson(data, InvalidResponseData.class);
                            invalidInfo.setValue(obj);
                            isLoading.setValue(false);
                        } catch (Throwable e) {
                            errorMessage.setValue(e.getMessage());
                            isLoading.setValue(false);
                        }
                    }
                },
                throwable -> { // onError
                    errorMessage.setValue(throwable.getMessage());
                    isLoading.setValue(false);
                },
                () -> { // onStart
                    isLoading.setValue(true);
                },
                () -> {  // onFinally
                    isLoading.setValue(false);
                });

    }

}
