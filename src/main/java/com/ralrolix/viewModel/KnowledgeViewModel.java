/*
 * Tracks files being uploaded to the knowledge store and carries each one from start to final
 * status. uploadStream starts a background request and records the item with its subscription.
 * When the request ends, releaseUpload drops that record before the response or error handler
 * updates the item in uploadingFiles. A status update only lands if the same item was first added
 * through addUploadingFile. cancelUpload disposes the request and removes the item.
 */
package com.ralrolix.viewModel;

import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.net.HttpApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public class KnowledgeViewModel extends BaseKnowledgeViewModel {

    private static final String TAG = "ralrolix_upload_file";

    /**
     * Pairs each uploading item with its subscription so cancelUpload can dispose the matching
     * one. Entries are removed in cancelUpload and when an upload finishes.
     */
    private final List<Pair<KnowledgeItem, Disposable>> uploadStreamList = new ArrayList<>();
    private final MutableLiveData<List<KnowledgeItem>> uploadingFiles = new MutableLiveData<>(new ArrayList<>());

    public KnowledgeViewModel(Application application) {
        super(application);
    }

    /**
     * Code 0 means the file was accepted; data holds its new id, written to both the uploading
     * entry and, through updateItemStatus, the main item list, each marked PROCESSING. A missing
     * or non-numeric code reads as -1 and fails. On failure the reply is re-parsed into
     * InvalidResponseData for its message, and only codes 4001 and 4002 also publish it to
     * invalidInfo. Malformed JSON marks the upload failed with an empty reason.
     */
    private void uploadStreamResponse(KnowledgeItem fileItem, String response) {
        try {
            JSONObject json = new JSONObject(response);
            int code = json.optInt("code", -1);
            if (code == 0) {
                String id = json.optString("data");
                updateUploadingFileStatus(fileItem, KnowledgeItem.FileStatus.PROCESSING, "", id);
                updateItemStatus(fileItem, id, KnowledgeItem.FileStatus.PROCESSING, "");
            } else {
                InvalidResponseData responseData = gson.fromJson(json.toString(), InvalidResponseData.class);
                updateUploadingFileStatus(fileItem, KnowledgeItem.FileStatus.UPLOAD_FAILED, responseData.getMsg());
                if (code == 4001 || code == 4002) {
                    invalidInfo.setValue(responseData);
                }
            }
        } catch (Throwable e) {
            updateUploadingFileStatus(fileItem, KnowledgeItem.FileStatus.UPLOAD_FAILED, "");
            Log.d(TAG, "Upload failed: " + e.getMessage());
        }
    }

    private void uploadStreamError(KnowledgeItem fileItem, Throwable error) {
        updateUploadingFileStatus(fileItem, KnowledgeItem.FileStatus.UPLOAD_FAILED, "");
        Log.d(TAG, "Upload failed: " + error.getMessage());
    }

    /**
     * Appends to the list the LiveData already holds and sets that same list back so observers are
     * notified. Adding an equal item twice leaves two entries, and status updates touch only the
     * first one indexOf finds.
     */
    public void addUploadingFile(KnowledgeItem fileItem) {
        List<KnowledgeItem> knowledgeItems = uploadingFiles.getValue();
        if (knowledgeItems == null) {
            knowledgeItems = new ArrayList<>();
        }
        knowledgeItems.add(fileItem);
        uploadingFiles.setValue(knowledgeItems);
    }

    public void cancelUpload(KnowledgeItem fileItem) {
        Optional<Pair<KnowledgeItem, Disposable>> optional = uploadStreamList.stream()
                .filter(knowledgeItemDisposablePair -> knowledgeItemDisposablePair.first.equals(fileItem))
                .findFirst();
        // Only the first matching pair is disposed. Disposing stops both callbacks, so
        // releaseUpload never runs and the pair must be removed here.
        Disposable disposable = optional.orElse(null) == null ? null : optional.orElse(null).second;
        if (disposable != null) {
            disposable.dispose();
        }
        uploadStreamList.removeIf(knowledgeItemDisposablePair -> knowledgeItemDisposablePair.first.equals(fileItem));
        List<KnowledgeItem> knowledgeItems = uploadingFiles.getValue();
        knowledgeItems.remove(fileItem);
        uploadingFiles.postValue(knowledgeItems);
    }

    /**
     * Replaces the list but leaves uploadStreamList alone, so running uploads continue. Their
     * later status updates find index -1 and change nothing.
     */
    public void cleanUploadingFile() {
        uploadingFiles.setValue(new ArrayList<>());
    }

    public MutableLiveData<List<KnowledgeItem>> getUploadingFiles() {
        return uploadingFiles;
    }

    public void updateUploadingFileStatus(KnowledgeItem fileItem, KnowledgeItem.FileStatus status, String msg) {
        List<KnowledgeItem> items = uploadingFiles.getValue();
        if (items == null) {
            return;
        }
        // Matching uses equals. With [A, B] and fileItem equal to B, the index is 1 and B is
        // changed in place; an item not in the list is ignored.
        int index = items.indexOf(fileItem);
        if (index != -1) {
            items.get(index).setFileStatus(status);
            items.get(index).setFailReason(msg);
            // The list object is the same, so setting it again is what tells observers an item
            // changed.
            uploadingFiles.setValue(items);
        }
    }

    public void uploadStream(KnowledgeItem fileItem, InputStream inputStream) {
        Disposable disposable = HttpApiService.uploadFile2(fileItem.getName(), inputStream)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            // Runs before the handler, so the record is gone and its subscription
                            // is removed from compositeDisposable whatever the handler does.
                            // delete removes it without disposing it.
                            releaseUpload(fileItem);
                            uploadStreamResponse(fileItem, response);
                        },
                        throwable -> {
                            releaseUpload(fileItem);
                            uploadStreamError(fileItem, throwable);
                        });
        // Results are posted through the main-thread scheduler. When uploadStream runs on the main
        // thread, this pair is therefore stored before either callback looks for it.
        uploadStreamList.add(new Pair<>(fileItem, disposable));
        compositeDisposable.add(disposable);
    }

    private void releaseUpload(KnowledgeItem fileItem) {
        uploadStreamList.removeIf(knowledgeItemDisposablePair -> {
            if (knowledgeItemDisposablePair.first.equals(fileItem)) {
                compositeDisposable.delete(knowledgeItemDisposablePair.second);
                return true;
            }
            return false;
        });
    }

    /**
     * Also stores the server id on the item; used when the upload succeeds.
     */
    public void updateUploadingFileStatus(KnowledgeItem fileItem, KnowledgeItem.FileStatus status, String msg, String id) {
        List<KnowledgeItem> items = uploadingFiles.getValue();
        if (items == null) {
            return;
        }
        int index = items.indexOf(fileItem);
        if (index != -1) {
            items.get(index).setFileStatus(status);
            items.get(index).setFailReason(msg);
            items.get(index).setId(id);
            uploadingFiles.setValue(items);
        }
    }
}
