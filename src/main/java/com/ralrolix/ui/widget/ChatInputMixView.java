/*
 * Combines a text box and a press-to-talk voice button into one chat input bar, switching between
 * text input, voice input and recording, and reporting each user action to a host-supplied
 * Callback. Two state fields drive the UI: inputState picks which view groups, toggle icon and
 * send button are visible, while interactiveState (1 waiting, 2 asking, 3 answering, per the log
 * messages) picks the send or stop icon and whether the send button is enabled. Views are looked
 * up once in initView, so listener setup and the reset in init must come after it. Until
 * setCallback is called, a no-op callback refuses recording and the net-search and knowledge
 * toggles.
 */
package com.ralrolix.ui.widget;

import com.ralrolix.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.ui.adapter.ChatFileAdapter;
import com.ralrolix.ui.chat.AIInteractive;

/**
 * 混合语音、文字输入框组合
 */
public class ChatInputMixView extends ConstraintLayout {
    private static final String TAG = "ChatInputMixView";
    public static final int STATE_TEXT_INPUT = 1;
    public static final int STATE_VOICE_INPUT = 2;
    public static final int STATE_RECORDING = 3;
    /**
     * Tracks whether the finger was outside the voice button on the last event, so ACTION_MOVE
     * repaints the recording background only when the finger crosses the edge, not on every move.
     */
    private boolean debounceOutside = false; // 手指是否已离开有效区域，初始为 false
    private View recordingBackgroundView;
    private LinearLayout aiModelLayout;
    private ImageView aiModelImageView;
    private ImageView aiNetSearchImageView;
    private ImageView aiKnowledgeImageView;
    private RecyclerView recyclerView;
    private ImageView voiceToggleImageView;
    private ImageView sendImageView;
    private ImageView toolsImageView;
    private FrameLayout voiceToggleLayout;
    private FrameLayout sendLayout;
    private FrameLayout toolsLayout;
    private Group textInputGroup;
    private Group voiceInputGroup;
    private Group recordingGroup;
    private Group chatFileGroup;
    private ChatInputEditText chatInputEditText;
    private TextView voiceLayout;
    private TextView recordingCancelTextView;

    private SoundWaveView recordingSoundWaveView;

    /**
     * 正在输入+录制中的状态
     */
    private int inputState;


    /**
     * Stays null until setChatFileAdapter; clearChatFileList and updateRecyclerViewState return
     * early while it is null, so the reset during construction does not touch the file list.
     */
    private ChatFileAdapter chatFileAdapter; // 文件适配器，由外部创建后传入此处绑定

    /**
     * Shared fallback so callback is never null; its pre-checks return false, so recording, net
     * search and knowledge switching are refused until a real callback is set.
     */
    private static final Callback DEFAULT_CALLBACK = new DefaultCallback();
    @NonNull
    private Callback callback = DEFAULT_CALLBACK;
    /**
     * Starts at 0, which matches none of the states, so the setInteractiveState(1) call in
     * resetUIAndState is not skipped by its equality guard and the send button is styled on
     * construction.
     */
    private int interactiveState;

    public ChatInputMixView(Context context) {
        this(context, null);
    }

    /**
     * In state 1 the send button is only clickable with non-empty text, so this passes the typed
     * text on; in any other state the same button acts as a stop control.
     */
    private void clickSendLogic() {
        if (interactiveState == 1) {
            String text = getEditTextText();
            // 发送
            callback.onSendStart(text);
        } else {
            callback.onSendStop();
        }
    }

    /**
     * Returns an empty string rather than null when the editor has no Editable, so callers can
     * pass the result to TextUtils.isEmpty or onSendStart directly.
     */
    private String getEditTextText() {
        Editable editable = chatInputEditText.getText();
        return editable == null ? "" : editable.toString();
    }

    // 设置回调
    public void setCallback(Callback callback) {
        // A null argument restores the no-op default instead of storing null, which keeps every
        // callback call in this class free of null checks.
        if (callback == null) {
            this.callback = DEFAULT_CALLBACK;
        } else {
            this.callback = callback;
        }
    }

    private void hideKeyboard() {
        callback.hideKeyboard();
    }

    public ChatInputMixView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInputMixView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Order matters: views must be found before listeners attach, and resetUIAndState runs last
     * because it touches those views and calls onAIModelChanged on the callback, which is still
     * the default here.
     */
    private void init(Context context) {
        initView(context);

        initClickListeners();

        initTouchListener();

        initEditText();

        // 默认状态
        resetUIAndState();
    }

    /**
     * The three AI toggles all end in setAIEnabled, which both updates the selected states and
     * reports the full triple to the callback.
     */
    private void initClickListeners() {
        voiceToggleLayout.setOnClickListener(__ -> {
            switchVoice();
        });

        // 发送按钮
        sendLayout.setOnClickListener(__ -> {
            clickSendLogic();
        });

        toolsLayout.setOnClickListener(v -> callback.toolsOnClick(v));
        aiModelImageView.setOnClickListener(__ -> switchAIModel());
        aiNetSearchImageView.setOnClickListener(__ -> switchAINetSearch());
        aiKnowledgeImageView.setOnClickListener(__ -> switchAIKnowledge());
    }

    private void switchAIKnowledge() {
        boolean ai = aiModelImageView.isSelected();
        boolean netSearch = aiNetSearchImageView.isSelected();
        boolean knowledge = aiKnowledgeImageView.isSelected();
        // The callback sees the current, not the toggled, knowledge state and can veto the change
        // by returning false; the default callback always does.
        boolean ok = callback.onPreCheckKnowledgeCondition(knowledge);
        if (!ok) {
            return;
        }
        knowledge = !knowledge;
        setAIEnabled(ai, netSearch, knowledge);
    }

    private void switchAINetSearch() {
        boolean ai = aiModelImageView.isSelected();
        boolean netSearch = aiNetSearchImageView.isSelected();
        boolean knowledge = aiKnowledgeImageView.isSelected();
        // Same veto pattern as switchAIKnowledge, here with the current net-search state.
        boolean ok = callback.onPreCheckSearchNetCondition(netSearch);
        if (!ok) {
            return;
        }
        netSearch = !netSearch;
        setAIEnabled(ai, netSearch, knowledge);
    }

    /**
     * The model toggle has no pre-check: it always flips and reports the new triple, leaving both
     * sub-options as they were.
     */
    private void switchAIModel() {
        boolean ai = aiModelImageView.isSelected();
        boolean netSearch = aiNetSearchImageView.isSelected();
        boolean knowledge = aiKnowledgeImageView.isSelected();
        ai = !ai;
        setAIEnabled(ai, netSearch, knowledge);
    }

    private void initEditText() {
        chatInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates send enablement on every edit; for example, typing the first
                // character in state 1 raises the button's alpha from 0.5 to 1 and makes it
                // clickable.
                updateSendLayoutByInteractiveState(interactiveState);
            }
        });

    }

    /**
     * Called on ACTION_DOWN. When the host refuses recording it returns false with no state or
     * background change and no onRecordStart; the result becomes the touch listener's return value
     * for that event.
     */
    boolean preCheckRecordCondition(boolean outside) {
        boolean preRecordCondition = callback.onPreRecordCondition();
        if (!preRecordCondition) {
            return false;
        }
        // Seeds the debounce flag with the down position, so the first ACTION_MOVE repaints only
        // if the finger has actually crossed the edge.
        debounceOutside = outside; // 设置状态
        setRecordingBackground(outside); // 设置背景
        // 按下：切换到录制中状态
        setInputState(STATE_RECORDING);
        callback.onRecordStart();
        return true;
    }

    /**
     * 语音按钮触摸监听
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        voiceLayout.setOnTouchListener((v, event) -> {
            final float x = event.getX();
            final float y = event.getY();
            // Event coordinates are relative to the button, so a point is outside when it is below
            // 0 or past the width or height; for example x = -5 or y = height + 1 counts as
            // outside, which later means cancel.
            boolean outside = x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return preCheckRecordCondition(outside);

                // UP and CANCEL both end recording, and outside comes from this final event, so
                // lifting the finger off the button reports a cancel while a CANCEL inside it
                // reports a normal finish.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    debounceOutside = false;
                    // Returns to voice input before notifying the host, so the recording views are
                    // hidden before onRecordStop runs.
                    setInputState(STATE_VOICE_INPUT);

                    sendVoiceLogic(outside);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (debounceOutside != outside) {
                        debounceOutside = outside;
                        setRecordingBackground(outside);
                    }
                    break;
            }
            // Every gesture event other than a refused ACTION_DOWN is consumed here.
            return true;
        });
    }

    private void sendVoiceLogic(boolean outside) {
        if (outside) {
            Log.d(TAG, "sendVoiceLogic: 取消录制");
        } else {
            Log.d(TAG, "sendVoiceLogic: 录制完成，开始发送");
        }
        // outside true means the user released off the button and the recording is to be
        // discarded; false means it is to be sent.
        callback.onRecordStop(outside);
    }

    /**
     * Forwards the level to the sound wave view unchanged; its range and scale are whatever
     * SoundWaveView expects, with no check here.
     */
    public void changeVoiceVolume(float volume) {
        recordingSoundWaveView.setSoundIntensity(volume);
    }

    /**
     * Called on ACTION_DOWN and again whenever a move crosses the button edge: red with the
     * release-to-cancel hint outside, blue with the release-to-send hint inside.
     */
    private void setRecordingBackground(boolean outside) {
        if (outside) {
            recordingBackgroundView.setBackgroundResource(R.drawable.shape_recording_background_red);
            recordingCancelTextView.setText(R.string.text_release_and_cancel);
            recordingCancelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.design_default_color_error));
        } else {
            recordingBackgroundView.setBackgroundResource(R.drawable.shape_recording_background_blue);
            recordingCancelTextView.setText(R.string.text_release_to_send);
            recordingCancelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_theme_primary));
        }
    }

    /**
     * Only toggles between text and voice input; while recording neither branch matches, so a tap
     * on the toggle does nothing.
     */
    private void switchVoice() {
        int newState;
        if (inputState == STATE_TEXT_INPUT) {
            // 当前状态->语音输入
            newState = STATE_VOICE_INPUT;
            setInputState(newState);

        } else if (inputState == STATE_VOICE_INPUT) {
            // 当前状态->文字输入
            newState = STATE_TEXT_INPUT;
            setInputState(newState);
        }
    }

    /**
     * 设置组件可见性
     */
    private void setGroupByState(@InputState int newState) {
        if (newState == STATE_TEXT_INPUT) {
            aiModelLayout.setVisibility(VISIBLE);
            textInputGroup.setVisibility(VISIBLE);
            voiceInputGroup.setVisibility(INVISIBLE);
            recordingGroup.setVisibility(GONE);
        } else if (newState == STATE_VOICE_INPUT) {
            hideKeyboard();
            aiModelLayout.setVisibility(VISIBLE);
            textInputGroup.setVisibility(GONE);
            voiceInputGroup.setVisibility(VISIBLE);
            recordingGroup.setVisibility(GONE);
        } else if (newState == STATE_RECORDING) {
            hideKeyboard();
            aiModelLayout.setVisibility(GONE);
            textInputGroup.setVisibility(GONE);
            voiceInputGroup.setVisibility(VISIBLE);
            recordingGroup.setVisibility(VISIBLE);
        }
    }

    /**
     * 根据输入状态更新发送按钮的可见性：
     * 文字输入时显示，语音输入时仅在非等待状态显示，录制时不显示
     */
    private void updateSendLayoutByState(@InputState int state) {
        if (state == STATE_TEXT_INPUT) {
            sendLayout.setVisibility(VISIBLE);
        } else if (state == STATE_VOICE_INPUT) {
            boolean b = interactiveState == 1;
            sendLayout.setVisibility(b ? GONE : VISIBLE);
        } else if (state == STATE_RECORDING) {
            sendLayout.setVisibility(GONE);
        }
    }

    /**
     * 更新发送图标样式：等待状态显示发送图标，否则显示停止图标
     */
    private void updateSendImageViewByInteractiveState(@AIInteractive.State int state) {
        // 等待输入
        if (state == 1) {
            sendImageView.setImageResource(R.drawable.ic_input_send_white);
        } else {
            sendImageView.setImageResource(R.drawable.ic_input_stop_white);
        }
    }

    /**
     * 更新发送按钮可用性，条件：
     * 1. 当前是否为等待状态
     * 2. 输入框是否有内容
     */
    private void updateSendLayoutByInteractiveState(@AIInteractive.State int state) {
        if (state == 1) {
            if (TextUtils.isEmpty(getEditTextText())) {
                sendLayout.setAlpha(0.5f);
                sendLayout.setClickable(false);
                return;
            }
        }
        sendLayout.setAlpha(1f);
        sendLayout.setClickable(true);
    }

    /**
     * Recording has no branch, so the toggle icon keeps whatever the previous state set.
     */
    private void setVoiceImageByState(int state) {
        if (state == STATE_TEXT_INPUT) {
            voiceToggleImageView.setImageResource(R.drawable.ic_chat_6_voice_800);
        } else if (state == STATE_VOICE_INPUT) {
            voiceToggleImageView.setImageResource(R.drawable.ic_chat_6_keyboard_800);
        }
    }

    private void setEditTextText(String text) {
        chatInputEditText.setText(text);
    }

    /**
     * Equal states return early; inputState starts at 0, so the first call from resetUIAndState
     * always applies. The field is written last, which is fine because the helpers read only the
     * argument and interactiveState.
     */
    public void setInputState(@InputState int newState) {
        if (this.inputState == newState) return;
        setVoiceImageByState(newState);
        setGroupByState(newState);
        updateSendLayoutByState(newState);
        this.inputState = newState;
    }

    /**
     * Switches to text input first so the box is visible, then puts the cursor after the last
     * character; null is ignored, while an empty string still clears the box.
     */
    public void setInputText(String text) {
        if (text == null) return;
        setInputState(STATE_TEXT_INPUT);
        chatInputEditText.setText(text);
        chatInputEditText.setSelection(text.length());
    }

    private void initView(Context context) {

        // Inflating with this view as root and attachToRoot true adds the layout's children
        // directly to this ConstraintLayout, which lets the Group views and findViewById calls
        // below resolve.
        LayoutInflater.from(context).inflate(R.layout.input_component_layout, this, true);
        aiModelLayout = findViewById(R.id.aiModelLayout);
        aiModelImageView = findViewById(R.id.aiModelImageView);
        aiNetSearchImageView = findViewById(R.id.aiNetSearchImageView);
        aiKnowledgeImageView = findViewById(R.id.aiKnowledgeImageView);
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Horizontal list for attached files; it has no adapter until setChatFileAdapter is
        // called.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        voiceToggleLayout = findViewById(R.id.voiceToggleLayout);
        sendLayout = findViewById(R.id.sendLayout);
        toolsLayout = findViewById(R.id.toolsLayout);
        voiceToggleImageView = findViewById(R.id.voiceToggleImageView);
        sendImageView = findViewById(R.id.sendImageView);
        toolsImageView = findViewById(R.id.toolsImageView);

        chatInputEditText = findViewById(R.id.chatInputEditText);
        voiceLayout = findViewById(R.id.voiceLayout);

        recordingBackgroundView = findViewById(R.id.recordingBackgroundView);
        recordingCancelTextView = findViewById(R.id.recordingCancelTextView);

        textInputGroup = findViewById(R.id.textInputGroup);
        voiceInputGroup = findViewById(R.id.voiceInputGroup);
        recordingGroup = findViewById(R.id.recordingGroup);
        chatFileGroup = findViewById(R.id.chatFileGroup);

        recordingSoundWaveView = findViewById(R.id.recordingSoundWaveView);
    }

    /**
     * 重置：相当于新一轮输入对话框时，输入框、已有文件清除、输入框类型还原
     */
    public void resetUIAndState() {
        // Clearing the text fires afterTextChanged. During construction interactiveState is still
        // 0, so this first pass enables the send button, and setInteractiveState(1) below then
        // dims it to 0.5 because the box is empty.
        setEditTextText("");
        clearChatFileList();
        setInputState(STATE_TEXT_INPUT);
        setInteractiveState(1);
        // Runs last so the callback is told: model selected, both sub-options off.
        setAIEnabled(true, false, false);
    }

    @Override
    public void clearFocus() {
        chatInputEditText.clearFocus();
    }

    /**
     * Replaces the adapter's child-click hook, so a child click in any file item re-checks the
     * item count. Setting the adapter does not itself update the file group's visibility.
     */
    public void setChatFileAdapter(ChatFileAdapter chatFileAdapter) {
        this.chatFileAdapter = chatFileAdapter;

        this.chatFileAdapter.itemChildClickListener = (adapter, view, position) -> updateRecyclerViewState();

        recyclerView.setAdapter(this.chatFileAdapter);
    }

    public void clearChatFileList() {
        if (chatFileAdapter == null) {
            return;
        }
        // Passing null empties the list, and the group's visibility is then recomputed from the
        // item count.
        chatFileAdapter.submitList(null);
        updateRecyclerViewState();
    }

    public void updateRecyclerViewState() {
        if (chatFileAdapter == null) {
            return;
        }
        // One or more files shows the file group; zero hides it with GONE.
        boolean b = chatFileAdapter.getItemCount() > 0;
        chatFileGroup.setVisibility(b ? VISIBLE : GONE);
    }

    /**
     * 设置当前的 AI 交互状态，同时更新发送按钮的显示
     *
     * @param newInteractiveState 交互状态
     */
    public void setInteractiveState(@AIInteractive.State int newInteractiveState) {
        // Re-sending the current state returns here, so it neither logs nor touches the send
        // button or the input.
        if (interactiveState == newInteractiveState) return;
        Log.d(TAG, "setInteractiveState: " + interactiveState + "->" + newInteractiveState);
        // Only the transitions 1 to 2, 2 to 3, 2 to 1 and 3 to 1 get a log label; any other change
        // is still applied below.
        if (interactiveState == 1 && newInteractiveState == 2) {
            Log.d(TAG, "setInteractiveState: 开始提问");

        } else if (interactiveState == 2 && newInteractiveState == 3) {
            Log.d(TAG, "setInteractiveState: 开始回答");

        } else if (interactiveState == 2 && newInteractiveState == 1) {
            Log.d(TAG, "setInteractiveState: 提问中断");

        } else if (interactiveState == 3 && newInteractiveState == 1) {
            Log.d(TAG, "setInteractiveState: 回答结束");
        }
        interactiveState = newInteractiveState;
        updateSendImageViewByInteractiveState(interactiveState);
        updateSendLayoutByInteractiveState(interactiveState);
        // The input-state rule is re-run because in voice input the send button's visibility
        // depends on whether the state is 1.
        updateSendLayoutByState(inputState);

        // Entering state 2 clears files and text after the button is restyled; the text clear
        // fires afterTextChanged, which re-applies the state 2 rule and keeps the button enabled.
        if (interactiveState == 2) {
            // 开始提问时，输入框、已有文件清除
            clearChatFileList();
            setEditTextText("");
        }
    }

    /**
     * 设置三个 AI 按钮组件的选中状态
     *
     * @param ai       主选项
     * @param netSearch 子选项
     * @param knowledge 子选项
     */
    public void setAIEnabled(boolean ai, boolean netSearch, boolean knowledge) {
        // Selections are applied with no cross-checks, so sub-options may be on while ai is off;
        // the callback is notified on every call, even when nothing changed.
        aiModelImageView.setSelected(ai);
        aiNetSearchImageView.setSelected(netSearch);
        aiKnowledgeImageView.setSelected(knowledge);
        callback.onAIModelChanged(ai, netSearch, knowledge);
    }


    /**
     * 输入状态：文字输入、语音输入、录制中
     */
    @IntDef({STATE_TEXT_INPUT, STATE_VOICE_INPUT, STATE_RECORDING})
    public @interface InputState {
    }


    /**
     * Host hooks; each boolean pre-check gates an action, with true allowing it.
     */
    public interface Callback {

        void onRecordStart();

        boolean onPreRecordCondition();

        void onRecordStop(boolean outside);

        void onAIModelChanged(boolean ai, boolean netSearch, boolean knowledge);

        void toolsOnClick(View v);

        boolean onPreCheckSearchNetCondition(boolean netSearch);

        boolean onPreCheckKnowledgeCondition(boolean knowledge);

        void hideKeyboard();

        void onSendStart(String text);

        void onSendStop();
    }

    /**
     * Does nothing and answers false to every pre-check, so while it is installed recording cannot
     * start and the net-search and knowledge toggles never change.
     */
    public static class DefaultCallback implements Callback {

        @Override
        public void onRecordStart() {

        }

        @Override
        public boolean onPreRecordCondition() {
            return false;
        }

        @Override
        public void onRecordStop(boolean outside) {

        }

        @Override
        public void onAIModelChanged(boolean ai, boolean netSearch, boolean knowledge) {

        }

        @Override
        public void toolsOnClick(View v) {

        }

        @Override
        public boolean onPreCheckSearchNetCondition(boolean netSearch) {
            return false;
        }

        @Override
        public boolean onPreCheckKnowledgeCondition(boolean knowledge) {
            return false;
        }

        @Override
        public void hideKeyboard() {

        }

        @Override
        public void onSendStart(String text) {

        }

        @Override
        public void onSendStop() {

        }
    }
}
