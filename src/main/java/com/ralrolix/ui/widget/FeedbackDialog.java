/*
 * Shows a bottom-anchored feedback dialog with selectable reason chips and a free-text box.
 * onCreate sets up the window and calls initViews, which adds the input length limit, lays out the
 * chips in a wrapping flexbox list backed by FeedbackOptionAdapter, and connects the close and
 * send buttons. On send, the chosen options are read by index from the adapter's selectedStates
 * and passed to the listener with the trimmed text, and an empty submission is turned away with a
 * toast. show() clears the selections and the text every time the dialog opens.
 */
package com.ralrolix.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.ui.adapter.FeedbackOptionAdapter;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedbackDialog extends Dialog implements View.OnClickListener {
    // 反馈内容的最大输入长度
    private static final int MAX_FEEDBACK_LENGTH = 1000;
    private Context context;
    private EditText etFeedback;
    private RecyclerView rvOptions;
    private FeedbackOptionAdapter optionAdapter;
    /**
     * 默认选项数组
     */
    private final static List<String> DEFAULT_FEEDBACK_OPTIONS = Arrays.asList(
            "回答不全",
            "信息不准确",
            "太复杂了",
            "关联性低",
            "泛泛而谈",
            "逻辑混乱",
            "建议不可行",
            "未理解意图",
            "格式混乱"
    );
    /**
     * Each dialog gets its own copy of the defaults. Arrays.asList is fixed-size, so calling clear
     * and addAll on it directly in setFeedbackOptions would throw.
     */
    private final List<String> feedbackOptions;
    private OnFeedbackListener onFeedbackListener;
    // 定义反馈监听器回调接口
    public interface OnFeedbackListener {
        void onFeedbackSubmitted(List<String> systemOptions, String userInput);
    }

    public FeedbackDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        feedbackOptions = new ArrayList<>(DEFAULT_FEEDBACK_OPTIONS);
    }

    /**
     * Only called from onCreate after setContentView, so before that the view fields and
     * optionAdapter are null.
     */
    private void initViews() {
        // 初始化控件
        ImageView ivClose = findViewById(R.id.iv_close_dialog);
        Button tvSubmit = findViewById(R.id.btn_send);
        etFeedback = findViewById(R.id.et_content);
        rvOptions = findViewById(R.id.rv_reasons);

        // 添加文本变化监听器以限制输入长度
        etFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要实现
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要实现
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 限制输入长度
                if (s.length() > MAX_FEEDBACK_LENGTH) {
                    String limitedText = s.toString().substring(0, MAX_FEEDBACK_LENGTH);
                    etFeedback.setText(limitedText);
                    etFeedback.setSelection(limitedText.length());
                    Toast.makeText(context, "最多输入" + MAX_FEEDBACK_LENGTH + "个字符", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 初始化 RecyclerView
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvOptions.setLayoutManager(flexboxLayoutManager);
        optionAdapter = new FeedbackOptionAdapter(feedbackOptions);
        rvOptions.setAdapter(optionAdapter);

        // 设置点击事件监听器
        ivClose.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_close_dialog) {
            dismiss();
        } else if (viewId == R.id.btn_send) {
            submitFeedback();
        }
    }

    /**
     * Reads selectedStates by position. The size check skips any item that has no state entry, so
     * a shorter states list cannot cause an index error.
     */
    private void submitFeedback() {
        // 获取选中的选项
        List<String> systemOptions = new ArrayList<>();
        List<String> items = optionAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i < optionAdapter.selectedStates.size() && optionAdapter.selectedStates.get(i)) {
                systemOptions.add(items.get(i));
            }
        }

        // 获取用户输入的内容
        String userInput = etFeedback.getText().toString().trim();

        // 简单的验证
        if (systemOptions.isEmpty() && TextUtils.isEmpty(userInput)) {
            Toast.makeText(context, "请选择反馈选项或输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 回调反馈结果
        if (onFeedbackListener != null) {
            onFeedbackListener.onFeedbackSubmitted(systemOptions, userInput);
        }
        // The success toast and dismissal happen even when no listener is set.
        Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉 Dialog 的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);
        // 设置 Dialog 背景透明
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // Makes the window span the full display width and pins it to the bottom. The
            // transparent background lets the layout's own background show.
            params.width = context.getResources().getDisplayMetrics().widthPixels;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        initViews();
    }

    public FeedbackDialog setFeedbackOptions(List<String> options) {
        // A null or empty list is ignored and the current options stay. Before onCreate only the
        // list changes, and the adapter is built from it later.
        if (options != null && !options.isEmpty()) {
            feedbackOptions.clear();
            feedbackOptions.addAll(options);

            // 如果adapter已初始化，更新数据
            if (optionAdapter != null) {
                if (feedbackOptions != null && !feedbackOptions.isEmpty()) {
                    // After the views exist, the adapter gets the new list and its selection
                    // states are rebuilt to match.
                    optionAdapter.submitList(feedbackOptions);
                    optionAdapter.initSelectionStates();
                }
            }
        }
        return this;
    }

    // 设置反馈监听器
    public void setOnFeedbackListener(OnFeedbackListener listener) {
        this.onFeedbackListener = listener;
    }

    @Override
    public void show() {
        // On the first call super.show() runs onCreate, so the adapter and text field exist by the
        // time the reset below runs.
        super.show();
        // 清空已选选项和输入内容
        if (optionAdapter != null) {
            // Clears every selection so each opening starts fresh, then redraws all the chips.
            for (int i = 0; i < optionAdapter.selectedStates.size(); i++) {
                optionAdapter.selectedStates.set(i, Boolean.FALSE);
            }
            optionAdapter.notifyDataSetChanged();
        }
        if (etFeedback != null) {
            etFeedback.setText("");
        }
    }
}
