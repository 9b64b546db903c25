/*
 * Shows the detail of one chat session: a toolbar titled from the SessionData passed in the launch
 * intent, a RecyclerView laid out by a SmartStackLayoutManager, and a continue button that opens
 * the live chat. start stores the SessionData under the extra key "sessionData", and initView
 * reads it back from there. initView writes to titleView, so it relies on initData having already
 * looked up the views. After setting the title, initView requests the session detail on the io
 * scheduler and hands the result, on the main thread, to a DeleteSessionSuccessConsumer. The
 * subscription is kept in disposables until onDestroy.
 */
package com.ralrolix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.adapter.ChatDetailAdapter;
import com.ralrolix.ui.decoration.SpaceItemDecoration;
import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;
import com.ralrolix.utils.UIUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;

public class ChatDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final int DEFAULT_STATE = 0;

    public Toolbar toolbar;
    public TextView titleView;
    public RecyclerView recyclerView;
    public ChatDetailAdapter chatAdapter;
    public SmartStackLayoutManager layoutManager;
    public Button sendButton;
    /**
     * Holds every request subscription this screen starts so onDestroy can dispose them together;
     * clear leaves the container reusable.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public SessionData sessionData;

    /**
     * SessionData must be Serializable here, because initView reads it back with
     * getSerializableExtra under the same key; any other key makes the screen toast and close.
     */
    public static void start(Context context, SessionData sessionData) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtra("sessionData", sessionData);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the continue button uses this listener. Finishing after starting ChatActivity keeps
        // this screen off the back stack, so going back from the chat skips it.
        if (v == sendButton) {
            // 跳转到聊天页面
            ChatActivity.startChat(this, sessionData, true);
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (disposables != null) {
            // Disposing pending subscriptions stops request results from reaching a destroyed
            // activity.
            disposables.clear();
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_chat_detail;
    }

    @Override
    public final void initView() {
        // 获取传递的SessionData对象
        Serializable obj = getIntent().getSerializableExtra("sessionData");
        // The instanceof check is false both for a missing extra and for a value of another type,
        // so both cases end in null and the toast below.
        if (obj instanceof SessionData) {
            sessionData = (SessionData) obj;
        } else {
            sessionData = null;
        }
        
        if (sessionData == null) {
            UIUtils.showToastOnUiThread(this, "无效数据");
            finish();
            // finish only schedules closing, so the return is needed; without it the code below
            // would dereference the null sessionData.
            return;
        }

        // 设置标题
        titleView.setText(sessionData.getTitle());
        
        String chatSessionId = sessionData.getChatSessionId();
        // The network call runs on the io scheduler, and the result is delivered on the main
        // thread, where the consumer may touch views.
        Disposable disposable = HttpApiService.querySessionDetailRequest(chatSessionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new DeleteSessionSuccessConsumer(this, chatSessionId, 0x2),
                    new SessionErrorHandler(0));
        disposables.add(disposable);
    }

    @Override
    public final void initData() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        titleView = findViewById(R.id.title_view);
        sendButton = findViewById(R.id.btn_continue);

        toolbar.setNavigationOnClickListener(view -> finish());
        sendButton.setOnClickListener(this);

        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With no item animator, item changes are drawn at once without animation.
        recyclerView.setItemAnimator(null);

        /* item decoration ------------------------------------------------------------------------- */
        // 设置间距
        recyclerView.addItemDecoration(new SpaceItemDecoration(UIUtils.dpToPx(this, 10.0f)));

        /* layout manager -------------------------------------------------------------------------- */
        // 设置布局管理器
        layoutManager = new SmartStackLayoutManager(this, new StackLayoutConfig());
        recyclerView.setLayoutManager(layoutManager);

        /* recycler adapter ------------------------------------------------------------------------ */
        // 设置适配器
        chatAdapter = new ChatDetailAdapter(this);
        recyclerView.setAdapter(chatAdapter);
    }
}
