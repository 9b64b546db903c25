/*
 * Uploads files to the server, either from a File or from a named InputStream, running each
 * request on an IO thread and handling the reply on the main thread. A code 0 reply from
 * uploadFile posts the returned URL paired with the file. A nonzero or missing code is mapped into
 * InvalidResponseData, and parse errors and request failures post a message. Each subscription
 * stays in one composite until its upload ends, and onCleared clears whatever is left.
 */
package com.ralrolix.viewModel;

import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class KnowledgeModel extends AndroidViewModel {

    private static final String TAG = "app_upload_file";

    /**
     * Tracks pending uploads; each upload deletes its own entry when it ends, through doFinally.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Carries the URL from the reply's data field together with the File that was uploaded.
     */
    private MutableLiveData<Pair<String, File>> uploadSuccessLiveData = new MutableLiveData<>();
    private MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<InvalidResponseData> invalidInfo = new MutableLiveData<>();

    private final Gson mGson = new Gson();

    public KnowledgeModel(Application application) {
        super(application);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Disposes every upload still running when the model is cleared.
        compositeDisposable.clear();
    }

    public LiveData<String> getErrorMessageLiveData() {
        return errorMessageLiveData;
    }

    public LiveData<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    public LiveData<Pair<String, File>> getUploadSuccessLiveData() {
        return uploadSuccessLiveData;
    }


    public void uploadFile(File file) {
        // Each upload removes only its own subscription from the composite once it ends, so
        // other pending uploads from this model keep running.
        Disposable[] holder = new Disposable[1];
        // holder is a one-element array because the doFinally lambda needs the disposable, which
        // exists only after subscribe returns; it is filled near the end of the method.
        Disposable disposable = HttpApiService.uploadFile(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // The null check covers a stream that ends before holder has been filled.
                    if (holder[0] != null) {
                        compositeDisposable.delete(holder[0]);
                    }
                })
                .subscribe(data -> {
                    Log.d(TAG, "upload files = " + data);
                    try {
                        JSONObject r = new JSONObject(data);
                        // A reply with no code reads as -1 and takes the failure branch. For
                        // example, code 0 with data set to a string posts that string paired with
                        // the file.
                        int code = r.optInt("code", -1);
                        if (code == 0) { // success
                            String url = r.optString("data");
                            Pair<String, File> result = new Pair<>(url, file);
                            uploadSuccessLiveData.setValue(result); // set value
                        } else {
                            // The whole reply is serialized again and mapped by Gson onto
                            // InvalidResponseData.
                            InvalidResponseData obj = mGson.fromJson(r.toString(), InvalidResponseData.class);
                            invalidInfo.setValue(obj);
                        }
                    } catch (Throwable t) {
                        // Reached when the reply is not JSON or the Gson mapping fails; a fixed
                        // prefix is put in front of the exception text.
                        errorMessageLiveData.setValue("网络异常，请重试: " + t);
                    }
                }, throwable -> {
                    Log.d(TAG, "upload files failed = " + throwable.getMessage());
                    errorMessageLiveData.setValue(throwable.getMessage());
                });
        holder[0] = disposable;
        compositeDisposable.add(disposable);
    }


    /**
     * upload stream
     *
     * @param fileName fileName
     * @param in       inputStream
     */
    public void uploadStream(String fileName, InputStream in) {
        // On success nothing is posted. Only a nonzero code or a failure reaches observers.
        // Each upload removes only its own subscription from the composite once it ends, so
        // other pending uploads from this model keep running.
        Disposable[] holder = new Disposable[1];
        // Only the file name and stream are sent, so unlike uploadFile there is no File to pair
        // with a result.
        Disposable disposable = HttpApiService.uploadFile2(fileName, in)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (holder[0] != null) {
                        compositeDisposable.delete(holder[0]);
                    }
                })
                .subscribe(data -> {
                    Log.d(TAG, "upload files = " + data);
                    try {
                        JSONObject r = new JSONObject(data);
                        int code = r.optInt("code", -1);
                        // A missing code reads as -1 and counts as a failure, as in uploadFile.
                        if (code != 0) {
                            InvalidResponseData obj = mGson.fromJson(r.toString(), InvalidResponseData.class);
                            invalidInfo.setValue(obj);
                        }
                    } catch (Throwable t) {
                        errorMessageLiveData.setValue("网络异常，请重试: " + t);
                    }
                }, throwable -> {
                    Log.d(TAG, "upload files failed = " + throwable.getMessage());
                    errorMessageLiveData.setValue(throwable.getMessage());
                });
        holder[0] = disposable;
        compositeDisposable.add(disposable);
    }


}
