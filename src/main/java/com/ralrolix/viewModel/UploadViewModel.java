/*
 * Uploads one image file per call and reports each outcome paired with the file it belongs to, so
 * several uploads can run at once and observers can still tell them apart. A zero code posts the
 * returned data string as the URL, other codes post the parsed invalid response, and parse errors
 * and stream failures post a message. The handlers never clear compositeDisposable, so each upload
 * runs until it ends or onCleared clears the container.
 */
package com.ralrolix.viewModel;

import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class UploadViewModel extends AndroidViewModel {

    private static final String TAG = "ralrolix_upload_file";
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    private OkHttpClient okHttpClient = new OkHttpClient();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MutableLiveData<Pair<String, File>> uploadSuccessLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<String, File>> errorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<InvalidResponseData, File>> invalidInfo = new MutableLiveData<>();

    private final Gson mGson = new Gson();

    public UploadViewModel(@NonNull Application application) {
        super(application);
    }

    public void uploadImage(File file) {
        // The file is captured in both lambdas, so success and failure both report against the
        // same File.
        Disposable disposable = HttpApiService.uploadFileRequest(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> processUploadResponse(file, result),
                        throwable -> processUploadError(file, throwable)
                );

        compositeDisposable.add(disposable);
    }

    private void processUploadResponse(File file, String result) {
        Log.d(TAG, "upload files = " + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                // The data field is read as a plain string and used directly as the URL.
                String url = jsonObject.optString("data");
                Pair<String, File> pair = new Pair<>(url, file);
                uploadSuccessLiveData.setValue(pair);
            } else {
                // The whole response is mapped, and the pair keeps the file so observers know
                // which upload was rejected.
                InvalidResponseData invalidResponseData = mGson.fromJson(jsonObject.toString(), InvalidResponseData.class);
                Pair<InvalidResponseData, File> pair = new Pair<>(invalidResponseData, file);
                invalidInfo.setValue(pair);
            }
        } catch (Throwable throwable) {
            // Unparseable responses report a prefixed message through the same LiveData as stream
            // errors.
            Pair<String, File> pair = new Pair<>("网络异常，请重试: " + throwable, file);
            errorMessageLiveData.setValue(pair);
        }
    }

    private void processUploadError(File file, Throwable throwable) {
        Log.d(TAG, "upload files failed = " + throwable.getMessage());
        // getMessage may be null, in which case the first element of the pair is null.
        Pair<String, File> pair = new Pair<>(throwable.getMessage(), file);
        errorMessageLiveData.setValue(pair);
    }

    public LiveData<Pair<String, File>> getUploadSuccessLiveData() {
        return uploadSuccessLiveData;
    }

    public LiveData<Pair<String, File>> getErrorMessageLiveData() {
        return errorMessageLiveData;
    }

    public LiveData<Pair<InvalidResponseData, File>> getInvalidInfo() {
        return invalidInfo;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }
}
