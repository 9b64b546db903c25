/*
 * Keeps the session list for the UI: the list LiveData comes straight from SessionRepository, and
 * fetchSessionsFromNetwork pulls the server list, tags each entry with the uid stored in
 * MmkvManager, deletes local sessions the server no longer has, and writes the server list back
 * through the repository. The constructor starts one fetch with no local list, so that first fetch
 * only inserts. Non-zero response codes go to invalidInfo and failures of the request stream go to
 * error. Every subscription lives in compositeDisposable until it finishes or onCleared clears it.
 */
package com.ralrolix.viewModel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralrolix.db.dao.SessionRepository;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SessionViewModel extends AndroidViewModel {

    public static final String TAG = "ralrolix_sessions";
    private final SessionRepository repository;

    /**
     * Taken once from the repository in the constructor and returned as is by getSessions, so
     * every caller observes the same LiveData.
     */
    private final LiveData<List<SessionData>> sessions;

    /**
     * Plain MutableLiveData, so the last invalid response stays set and is delivered again to any
     * observer that subscribes later; showError writes here too.
     */
    private final MutableLiveData<InvalidResponseData> invalidInfo = new MutableLiveData<>();

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();

    private final Gson mGson = new Gson();

    public SessionViewModel(@NonNull Application application) {
        super(application);
        repository = new SessionRepository(application);
        sessions = repository.getSessions();

        // Passing null skips the stale-session deletion in the fetch, so this first fetch can
        // insert rows but never deletes any.
        fetchSessionsFromNetwork(null); // 触发网络获取
    }

    public LiveData<List<SessionData>> getSessions() {
        return sessions;
    }

    public void insert(SessionData session) {
        repository.insert(session);
    }

    public void update(SessionData session) {
        repository.update(session);
    }

    public void delete(SessionData session) {
        repository.delete(session);
    }

    /**
     * 从网络获取会话列表
     * 对比本地数据，删除本地有但服务器没有的会话
     * @param localSessions 本地的会话列表（可为null）
     */
    public void fetchSessionsFromNetwork(@Nullable List<SessionData> localSessions) {
        // Each fetch removes only its own subscription from the container once it ends, so any
        // other fetch still running keeps going.
        Disposable[] holder = new Disposable[1];
        // The request runs on the io scheduler and results come back on the main thread, which the
        // setValue calls below require.
        Disposable disposable = HttpApiService.querySessionsRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // holder is a one-element array because a lambda can only capture effectively
                    // final locals; it is filled only after subscribe returns, so the null check
                    // covers a stream that finishes before that assignment.
                    if (holder[0] != null) {
                        compositeDisposable.delete(holder[0]);
                    }
                })
                .subscribe(
                        (result)-> {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // A response without a code reads as -1 and takes the
                                // invalid-response branch.
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    // Every parsed session is tagged with the uid stored under the
                                    // key uid before anything is deleted or written.
                                    String uid = MmkvManager.getInstance().getString("uid");
                                    // A null data object throws here; the catch below only logs
                                    // it, so nothing is deleted or inserted and no LiveData is
                                    // set.
                                    List<SessionData> sessions = mGson.fromJson(data.optString("sessions"), new TypeToken<List<SessionData>>() {}.getType());
                                    for (SessionData session : sessions) {
                                        session.setUid(uid);
                                    }
                                    // 对比本地数据，删除服务器没有的会话
                                    if (localSessions != null && !localSessions.isEmpty()) {
                                        // 创建服务器会话ID集合
                                        Set<String> serverSessionIds = new HashSet<>();
                                        for (SessionData serverSession : sessions) {
                                            serverSessionIds.add(serverSession.getChatSessionId());
                                        }

                                        // 找出需要删除的会话
                                        List<SessionData> sessionsToDelete = new ArrayList<>();
                                        for (SessionData localSession : localSessions) {
                                            // Matching uses only the chat session id. Example:
                                            // local ids a, b, c against server ids b, c puts only
                                            // a on the delete list.
                                            if (!serverSessionIds.contains(localSession.getChatSessionId())) {
                                                sessionsToDelete.add(localSession);
                                            }
                                        }

                                        // 执行删除
                                        if (!sessionsToDelete.isEmpty()) {
                                            Log.d(TAG, "Deleting " + sessionsToDelete.size() + " sessions that don't exist on server");
                                            for (SessionData sessionToDelete : sessionsToDelete) {
                                                // Deletes are issued one by one before insertAll is
                                                // called with the server list.
                                                repository.delete(sessionToDelete);
                                            }
                                        }
                                    }

                                    // 更新为服务器的最新数据
                                    Log.d(TAG, "sessions = " + sessions.size());
                                    if (sessions.isEmpty()) {
                                        SessionData emptySessionData = new SessionData();
                                        // An empty server list gets a single placeholder whose
                                        // chat session id and uid are both -1, so insertAll always
                                        // receives at least one row.
                                        emptySessionData.setChatSessionId("-1");
                                        emptySessionData.setUid("-1");
                                        sessions.add(emptySessionData);
                                    }
                                    repository.insertAll(sessions);
                                } else {
                                    // The whole response object, not just its data field, is
                                    // mapped into InvalidResponseData.
                                    InvalidResponseData invalidResponseData = mGson.fromJson(jsonObject.toString(), InvalidResponseData.class);
                                    invalidInfo.setValue(invalidResponseData);
                                }
                            } catch (Throwable throwable) {
                                // Parse, mapping and repository failures inside the success
                                // callback are only logged and never reach error.
                                Log.d(TAG, "sessions error = " + throwable);
                            }
                        }, (throwable)-> {
                            // Only failures of the request stream itself land here; getMessage may
                            // be null, and that null is what observers receive.
                            error.setValue(throwable.getMessage());
                        }
                );

        holder[0] = disposable;
        compositeDisposable.add(disposable);
    }

    /**
     * Lets other code push an invalid response into the same LiveData that the fetch uses.
     */
    public void showError(InvalidResponseData invalidResponseData) {
        invalidInfo.setValue(invalidResponseData);
    }

    public LiveData<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Clearing disposes any fetch still running, so no callback writes to LiveData after the
        // ViewModel is cleared.
        compositeDisposable.clear();
    }
}
