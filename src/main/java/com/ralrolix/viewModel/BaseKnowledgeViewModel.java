/*
 * Keeps a paged list of knowledge items for one key and type filter, publishes it through
 * LiveData, deletes items, and polls the status of items still processing. listFilesRequest starts
 * at page 1, loadMore fetches later pages, and onListFilesResponse replaces or extends fileList
 * before updateList publishes it. Every publish also runs checkFileState, which starts a
 * five-second poll for PROCESSING items. The poll reports pairs of local item and server status in
 * fileStatusResult until none is processing or the lifecycle owner is destroyed. Response handlers
 * run on the main thread, where fileList and the paging fields are updated.
 */
package com.ralrolix.viewModel;

import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.KnowledgeFileResponse;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.model.KnowledgeStatusResponse;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BaseKnowledgeViewModel extends AndroidViewModel {
    private static final String TAG = "ralrolix_baseKnowledgeViewModel";
    protected final CompositeDisposable compositeDisposable;
    protected final MutableLiveData<List<KnowledgeItem>> files;
    protected final SingleLiveEvent<String> error;
    /**
     * Type filter sent with every list request; its empty initial value is treated like "file"
     * when a new upload is inserted locally.
     */
    public final MutableLiveData<String> currentType;
    /**
     * Items loaded so far across all pages; paging replaces it with a new list, while delete and
     * updateItemStatus change it in place.
     */
    protected List<KnowledgeItem> fileList = new ArrayList<>();
    protected final SingleLiveEvent<InvalidResponseData> invalidInfo;
    protected final Gson gson;
    // 分页参数
    protected int currentPage = 1;
    protected final int pageSize = 20;
    protected int totalPage = 1;
    /**
     * Set while a list request is pending, so that loadMore and canLoadMore refuse to start
     * another.
     */
    protected boolean isLoading = false;
    /**
     * Key of the last fresh listing, reused by loadMore.
     */
    protected String currentKey = "";
    /**
     * Last pagination block from the server; totalPage and currentPage are copied from it.
     */
    protected KnowledgeFileResponse.Pagination pagination;
    public LifecycleOwner lifecycleOwner;
    // 轮询相关
    protected Disposable pollingDisposable; // 用来存储轮询的 Disposable，方便停止轮询
    /**
     * Each pair holds the locally known item first and the server's status entry for the same id
     * second.
     */
    public final MutableLiveData<List<Pair<KnowledgeItem, KnowledgeItem>>> fileStatusResult;

    public BaseKnowledgeViewModel(Application application) {
        super(application);
        compositeDisposable = new CompositeDisposable();
        files = new MutableLiveData<>();
        error = new SingleLiveEvent<>();
        invalidInfo = new SingleLiveEvent<>();
        gson = new Gson();
        currentType = new MutableLiveData<>("");
        fileStatusResult = new MutableLiveData<>();

    }

    /**
     * Only ids of items sent to the server are collected; fileNames holds the same ids and is
     * later used to drop matching entries from fileList.
     */
    public void delete(List<KnowledgeItem> items) {
        List<String> fileIds = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        for (KnowledgeItem item : items) {
            // 如果是 type 为 file，并且状态为上传失败的时候，不发送删除请求
            if (item.getType().equals("file") && item.getFileStatus() == KnowledgeItem.FileStatus.UPLOAD_FAILED) {
                continue;
            }
            fileIds.add(item.getId());
            fileNames.add(item.getId());
        }
        // When every selected item was skipped, no request is made; the local list is just
        // republished, which also re-runs the processing check.
        if (fileNames.isEmpty()) {
            updateList();
            return;
        }
        compositeDisposable.add(
                HttpApiService.knowledgeDeleteFile(fileIds.toArray(new String[0]))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onDeleteResponse(fileNames, result),
                                this::onDeleteError
                        )
        );

    }

    /**
     * 列出某目录下的文件
     */
    public void listFilesRequest(String str) {
        // A fresh listing resets paging to page 1, so its response replaces fileList instead of
        // appending.
        currentPage = 1;
        totalPage = 1;
        currentKey = str;
        Log.e(TAG, "listFilesRequest: " + str);
        listFilesRequest(str, currentPage, pageSize);
    }

    /**
     * 加载更多数据（列表滚动到底部时调用）
     */
    public boolean loadMore() {
        // Example: with currentPage 2 and totalPage 3, the page becomes 3 and is requested; at 3
        // of 3, or while a request is pending, nothing is requested and false is returned.
        if (isLoading || currentPage >= totalPage) {
            return false;
        }
        currentPage++;
        // Later pages are requested with the key the first page used.
        listFilesRequest(currentKey, currentPage, pageSize);
        return true;
    }



    /**
     * Applies the same test as loadMore without changing any state.
     */
    public boolean canLoadMore() {
        return !isLoading && currentPage < totalPage;
    }




    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

   /**
    * Ticks start immediately because the initial delay is 0. setLifecycleOwner must have been
    * called first, since each tick reads the owner's lifecycle state.
    */
   public void startPollingFileStatus(List<KnowledgeItem> items, String[] ids) {
        // 首先停止之前的一些轮询操作（如果有）
        stopPollingFileStatus();

        // 开始轮询：每 5 秒执行一次请求，间隔为 5000 毫秒
        pollingDisposable = Observable.interval(0, 5000, TimeUnit.MILLISECONDS)
                .takeUntil(aLong -> {
                    // lifecycleOwner 已销毁时停止轮询
                    Lifecycle.State state = lifecycleOwner.getLifecycle().getCurrentState();
                    // takeUntil still lets the tick that sees DESTROYED through, then completes
                    // the stream.
                    return state == Lifecycle.State.DESTROYED;
                })
                // 每次请求文件状态
                .flatMap(aLong -> HttpApiService.knowledgeFileStatus(ids)
                        .subscribeOn(Schedulers.io())
                        .onErrorResumeNext(throwable -> {
                            Log.d(BaseKnowledgeViewModel.TAG,  "result = " + throwable.getMessage());
                            // Swallowing the failure keeps one failed request from ending the
                            // whole poll; that tick just yields no result.
                            return Observable.empty();  // 出错时返回空的 Observable
                        }))
                .observeOn(AndroidSchedulers.mainThread())  // 切换到主线程
                .subscribe(result -> {
                    TypeToken<Map<String, KnowledgeItem>> token = new TypeToken<Map<String, KnowledgeItem>>() {
                    };
                    KnowledgeStatusResponse response = new Gson().fromJson(result, KnowledgeStatusResponse.class);
                    // A non-zero code publishes nothing and leaves the poll running, so the
                    // request is repeated on the next tick.
                    if (response.code == 0) { // Check for successful response

                        // 组装新的结果
                        List<Pair<KnowledgeItem, KnowledgeItem>> mergedData = new ArrayList<>();
                        Map<String, KnowledgeItem> statusMap = response.data;
                        // Example: for three items where the server returns two, one "done" and
                        // one "processing", mergedData gets two pairs and polling continues.
                        boolean isAllFinish = true;
                        for (KnowledgeItem item : items) {
                            // Items the server did not return are left out of the result; only a
                            // status of exactly "processing" keeps the poll alive, so a null or
                            // any other status counts as finished.
                            KnowledgeItem statusItem = statusMap.get(item.getId());
                            if (statusItem == null) {
                                continue;
                            }
                            mergedData.add(new Pair<>(item, statusItem));
                            if (statusItem.getStatus() != null) {
                                // 仍有 processing 状态时继续轮询
                                if ("processing".equals(statusItem.getStatus())) {
                                    isAllFinish = false;
                                }
                            } else {
                                continue;
                            }
                        }
                        // The poll is stopped before publishing, but this tick's merged result is
                        // still delivered.
                        if (isAllFinish) {
                            stopPollingFileStatus();
                        }
                        // 通知观察者数据完成
                        fileStatusResult.setValue(mergedData);


                    }
                }, throwable -> {
                    // 错误处理，只以日志的形式输出
                    Log.d(TAG, "result = " + throwable.getMessage());
                });
    }

   public void stopPollingFileStatus() {
        // Calling this when no poll is running does nothing; the field is cleared so a later check
        // sees no poll.
        if (pollingDisposable != null && !pollingDisposable.isDisposed()) {
            pollingDisposable.dispose();  // 停止轮询
            pollingDisposable = null;
        }
    }

    /**
     * 检查文件状态
     */
    public void checkFileState(List<KnowledgeItem> fileList) {
        // 组装请求的列表和请求的id
        List<KnowledgeItem> requestItemList = new ArrayList<>();
        List<String> requestIdList = new ArrayList<>();
        for(int i=0;i<fileList.size();i++) {
            // Only items already marked PROCESSING are polled, and they are paired with their ids
            // in the same order.
            if (fileList.get(i).getFileStatus() == KnowledgeItem.FileStatus.PROCESSING) {
                // 添加需要请求的 item
                requestItemList.add(fileList.get(i));
                // 添加 id
                requestIdList.add(fileList.get(i).getId());
            }
        }
        // 启动异步请求
        if (requestIdList.isEmpty()) {
            // With nothing processing, the method returns without stopping a poll that is already
            // running.
            return;
        }
        startPollingFileStatus(requestItemList, requestIdList.toArray(new String[0]));
    }

    /**
     * 将API响应数据转换为KnowledgeItem列表
     */
    public List<KnowledgeItem> convertResponseToItems(List<KnowledgeItem> files) {
        List<KnowledgeItem> itemList = new ArrayList<>();
        // A null or empty input gives an empty list.
        if (files == null || files.isEmpty()) {
            return itemList;
        }
        for (KnowledgeItem item : files) {
            if (item != null && item.getName() != null) {
                if (item.getType() == null) {
                    // Items arriving without a type are changed in place to type "file".
                    item.setType("file");
                }
                itemList.add(item);
            } else {
                // A single null or nameless entry makes the whole result null, and
                // onListFilesResponse treats that as invalid data.
                return null; // 数据错误，返回null
            }
        }
        return itemList;
    }
    public KnowledgeItem convertFileToItem(KnowledgeItem file) {
        // Returns the same instance unchanged.
        return file;

    }
    public void updateItemStatus(KnowledgeItem oldItem, String newId, KnowledgeItem.FileStatus status,
                                 String failReason) {
        // The replacement keeps only the name and type of oldItem and takes the new id, status and
        // failure reason.
        KnowledgeItem newItem = new KnowledgeItem(oldItem.getName(), oldItem.getType());
        newItem.setId(newId);
        newItem.setFileStatus(status);
        newItem.setFailReason(failReason);
        // A failed upload is not added to the list; the list is only republished.
        if (status == KnowledgeItem.FileStatus.UPLOAD_FAILED) {
            updateList();
        } else {
            // The new item goes to the top only when the filter is "file" or empty, so it does not
            // appear under another type's listing.
            if (Objects.equals(currentType.getValue(), "file") || Objects.equals(currentType.getValue(), "")) {
                fileList.add(0, newItem);
            }
            updateList();
        }
    }

    public void updateList() {
        // postValue hands over the fileList reference itself, and the processing check then runs
        // on that same list.
        files.postValue(fileList);
        checkFileState(fileList);
    }
    /**
     * 执行文件列表请求
     */
    public void listFilesRequest(String folderId, int page, int pageSize) {
        // isLoading is raised before subscribing and lowered by either handler, which blocks
        // overlapping loadMore calls; the page is captured in the lambda so the response knows
        // whether to replace or append.
        isLoading = true;
        compositeDisposable.add(
                HttpApiService.knowledgeFiles(folderId, page, pageSize, currentType.getValue())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onListFilesResponse(page, result),
                                this::onListFilesError
                        )
        );
    }

    private void onListFilesResponse(int page, String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code", -1);
            // A code-0 response without data throws at the parse below and ends in the catch as an
            // error message.
            JSONObject data = json.optJSONObject("data");

            if (code == 0) {
                // 1. 将data对象解析为KnowledgeFileResponse
                KnowledgeFileResponse fileResponse = gson.fromJson(data.toString(), KnowledgeFileResponse.class);
                if (fileResponse.getList() != null) {
                    // 2. 转换数据列表
                    List<KnowledgeItem> items = convertResponseToItems(fileResponse.getList());
                    // A null result means some entry was null or unnamed; throwing routes it to
                    // the error message.
                    if (items == null) {
                        throw new IllegalStateException("invalid file list data");
                    }

                    // 3. 更新本地数据
                    if (page == 1) {
                        fileList = items;
                    } else {
                        // Later pages are appended to a copy, so the list previously posted to
                        // observers is not modified by paging.
                        List<KnowledgeItem> allItems = new ArrayList<>(fileList);
                        allItems.addAll(items);
                        fileList = allItems;
                    }
                    this.pagination = fileResponse.getPagination();
                    // 4. 处理分页信息
                    if (pagination != null) {
                        // Server page numbers override the local counters; for example, a response
                        // reporting page 2 of 4 sets currentPage 2 and totalPage 4, which allows
                        // two more loadMore calls.
                        totalPage = pagination.getTotalPage();
                        currentPage = pagination.getCurrentPage();
                    }
                }
                // Runs even when the response has no list, republishing the existing items.
                updateList();
            } else {
                // 处理无效响应（code != 0的情况）
                InvalidResponseData invalidData = gson.fromJson(json.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidData);
            }
        } catch (Throwable e) {
            // 处理异常情况
            error.setValue("网络异常，请重试: " + e);
        } finally {
            // 5. 更新状态
            isLoading = false;
        }
    }

    private void onListFilesError(Throwable throwable) {
        // A failed request must also clear isLoading, otherwise loadMore and canLoadMore would
        // stay blocked.
        isLoading = false;
        error.setValue(throwable != null ? throwable.getMessage() : "获取数据失败");
    }



    //======================== 文件删除操作 ===========================

    /**
     * 处理文件删除响应
     */
    private void onDeleteResponse(List<String> fileNames, String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code", -1);
            if (code == 0) {
                // 删除成功，移除本地数据
                List<KnowledgeItem> removedItems = new ArrayList<>();
                for (KnowledgeItem item : fileList) {
                    // Matching is by id, because fileNames holds ids collected in delete.
                    if (fileNames.contains(item.getId())) {
                        removedItems.add(item);
                    }
                }
                // After the local removal, page 1 is reloaded with an empty key rather than
                // currentKey, which resets paging.
                fileList.removeAll(removedItems);
                // 刷新列表数据
                listFilesRequest("");
            } else {
                // 处理无效响应
                InvalidResponseData invalidData = gson.fromJson(json.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidData);
            }
        } catch (Throwable e) {
            error.setValue("网络异常，请重试: " + e);
        }
    }

    /**
     * 处理文件删除错误
     */
    private void onDeleteError(Throwable throwable) {
        // A null throwable falls back to a fixed message.
        error.setValue(throwable != null ? throwable.getMessage() : "删除失败");
    }


    //------------------ getter --------------------------
    public MutableLiveData<List<KnowledgeItem>> getFiles() {
        return files;
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    /**
     * Observers receive one list of pairs per successful poll tick.
     */
    public MutableLiveData<List<Pair<KnowledgeItem, KnowledgeItem>>> getFileStatusResult() {
        return fileStatusResult;
    }

}
