/*
 * An input dialog that works in two modes: an editable field with a clear icon, or read-only text.
 * The chainable setters only store values in fields, and onCreate, run when the dialog is first
 * shown, copies them into the views. Title, content, hint and button texts must therefore be set
 * before show(). Confirm passes the trimmed text to the listener and cancel notifies it; both
 * close the dialog first. Input mode caps the text at 32 characters.
 */
package com.ralrolix.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ralrolix.R;

/**
 * 输入型弹窗
 */
public class CustomInputDialog extends Dialog {
    // 弹窗类型常量
    public static final int MODE_INPUT = 0;
    /**
     * Any mode value other than MODE_INPUT is handled as display mode by every branch in this
     * class.
     */
    public static final int MODE_DISPLAY = 1;

    private Context mContext;
    private String mTitle;
    private String mContent;
    private String mCancelText;
    private String mConfirmText;
    /**
     * Read in onCreate to build the views and again on each confirm click to choose which view's
     * text to return.
     */
    private int mMode; // 弹窗模式：输入/展示
    private String mHint;

    // 视图引用
    private TextView tvTitle;
    private EditText etContent;
    private TextView tvDisplayContent;
    private ImageView ivClear;
    private TextView tvCancel;
    private TextView tvConfirm;

    // 监听器
    private OnDialogClickListener mListener;

    public interface OnDialogClickListener {
        void onConfirmClick(String content);
        void onCancelClick();
    }

    // 构造方法
    public CustomInputDialog(@NonNull Context context) {
        super(context);
        mContext = context;
        // 默认文案
        mTitle = "";
        mContent = "";
        mCancelText = "取消";
        mConfirmText = "完成";
        mMode = MODE_INPUT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 移除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_input, null);
        // requestWindowFeature above must run before this call, or Android rejects the feature
        // request.
        setContentView(view);
        // 设置背景透明
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // 设置宽高
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8); // 80%屏幕宽度
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(layoutParams);

        // 初始化视图
        initView(view);
        // 设置监听
        setClickListener();
        // 如果是输入模式，添加文本变化监听
        if (mMode == MODE_INPUT) {
            // Only input mode needs the watcher, because the clear icon and the length cap apply
            // to the editable field alone.
            setTextChangeListener();
        }
    }

    private void initView(View view) {
        // 查找视图
        tvTitle = view.findViewById(R.id.tv_dialog_title);
        etContent = view.findViewById(R.id.et_dialog_content);
        tvDisplayContent = view.findViewById(R.id.tv_dialog_display);
        ivClear = view.findViewById(R.id.iv_clear);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvConfirm = view.findViewById(R.id.tv_confirm);

        // 设置标题
        if (!TextUtils.isEmpty(mTitle)) {
            // An empty title leaves whatever text the layout already gives the title view.
            tvTitle.setText(mTitle);
        }

        // 根据模式设置内容
        if (mMode == MODE_INPUT) {
            // 输入模式
            etContent.setVisibility(View.VISIBLE);
            tvDisplayContent.setVisibility(View.GONE);
            etContent.setHint(mHint);
            if (!TextUtils.isEmpty(mContent)) {
                etContent.setText(mContent);
                // Puts the cursor after the preset text so typing appends to it.
                etContent.setSelection(mContent.length()); // 光标移到末尾
                ivClear.setVisibility(View.VISIBLE);
            } else {
                ivClear.setVisibility(View.GONE);
            }
        } else {
            // 展示模式
            etContent.setVisibility(View.GONE);
            tvDisplayContent.setVisibility(View.VISIBLE);
            ivClear.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(mContent)) {
                tvDisplayContent.setText(mContent);
            }
        }

        // 设置按钮文字
        tvCancel.setText(mCancelText);
        tvConfirm.setText(mConfirmText);
    }

    private void setClickListener() {
        // 取消按钮点击事件
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is only told about this button. Closing the dialog with the back
                // key does not call onCancelClick.
                dismiss();
                if (mListener != null) {
                    mListener.onCancelClick();
                }
            }
        });

        // 完成按钮点击事件
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = "";
                if (mMode == MODE_INPUT) {
                    // Surrounding whitespace is stripped, so an input of "  abc " is reported as
                    // "abc".
                    content = etContent.getText().toString().trim();
                } else {
                    content = tvDisplayContent.getText().toString().trim();
                }
                dismiss();
                if (mListener != null) {
                    mListener.onConfirmClick(content);
                }
            }
        });

        // 清除按钮点击事件（仅输入模式）
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etContent.setText("");
            }
        });
    }

    /**
     * 输入框文本变化监听（控制清除按钮显示）
     */
    private void setTextChangeListener() {
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear icon in step with the field, including after the clear icon
                // itself empties the field.
                if (s.length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.GONE);
                }
                // Pasting 40 characters keeps the first 32 and moves the cursor to the end. The
                // setText here fires this watcher again with length 32, which fails the check, so
                // it does not loop. Length counts Java chars.
                if (s.length() > 32) {
                    String cStr = s.toString().substring(0, 32);
                    etContent.setText(cStr);
                    etContent.setSelection(cStr.length());
                    Toast.makeText(mContext, "最多输入32个字符", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 链式调用配置方法
    public CustomInputDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CustomInputDialog setContent(String content) {
        mContent = content;
        return this;
    }

    public CustomInputDialog setCancelText(String cancelText) {
        mCancelText = cancelText;
        return this;
    }

    public CustomInputDialog setConfirmText(String confirmText) {
        mConfirmText = confirmText;
        return this;
    }

    public CustomInputDialog setHint(String hint) {
        mHint = hint;
        return this;
    }

    public CustomInputDialog setMode(int mode) {
        mMode = mode;
        return this;
    }

    public CustomInputDialog setOnDialogClickListener(OnDialogClickListener listener) {
        mListener = listener;
        return this;
    }
}
