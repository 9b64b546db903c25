/*
 * Shows a bottom-anchored dialog where the user names a selection of chat messages and saves them
 * to a knowledge base. The constructor stores the session id, the question and a supplier of the
 * currently selected messages, and onCreate then styles the window, wires two view models and
 * binds the views. Confirm sends the selected message ids and the typed title through
 * PartialKnowledgeAddViewModel, and either outcome toasts and dismisses the dialog. The
 * smart-title button asks CompletionTitleViewModel for a title from the first two selected
 * messages, and the UI stays locked until that view model reports a result or an error.
 */
package com.ralrolix.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.CompletionTitle;
import com.ralrolix.model.knowledge.KnowledgeAdd;
import com.ralrolix.viewModel.CompletionTitleViewModel;
import com.ralrolix.viewModel.GeViewModel;
import com.ralrolix.viewModel.PartialKnowledgeAddViewModel;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class PartialKnowledgeAddDialog extends LifecycleDialog {
    private static final String TAG = "PartialKnowledgeAddDialog";
    private EditText titleEditText;
    private TextView cancelTv;
    private TextView confirmTv;
    private final String question;
    private final String chatSessionId;
    /**
     * Read on every click rather than once, so each action sees the selection as it is at that
     * moment.
     */
    private final Supplier<List<ChatDataDetail>> selectedMessagesGenerator;
    private ImageView titleGeneratorIv;
    private TextView titleGeneratorTv;
    private CompletionTitleViewModel completionTitleViewModel;
    private PartialKnowledgeAddViewModel partialKnowledgeAddViewModel;

    public PartialKnowledgeAddDialog(@NonNull Context context, @NonNull String chatSessionId,
                                     @NonNull String question, @NonNull Supplier<List<ChatDataDetail>> selectedMessagesGenerator) {
        super(context, R.style.CustomBottomSheetDialog);

        this.chatSessionId = chatSessionId;
        this.question = question;
        this.selectedMessagesGenerator = selectedMessagesGenerator;

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it, so
            // the screen underneath stays usable while the dialog is open.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 移除默认标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_partial_knowledge_add);

        setWindowAttributes();

        initViewModel();
        initView();
    }

    /**
     * Anchors the window to the bottom at full screen width and wraps its content height;
     * dimAmount 0 leaves the screen behind undimmed.
     */
    private void setWindowAttributes() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        // 设置窗口背景透明
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置位置（底部）
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();

        // 设置宽度（全屏宽度）
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        // 设置高度
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 设置弹窗不完全覆盖底层界面
        params.dimAmount = 0f;  // 设置为0表示背景不变暗

        window.setAttributes(params);

        // 设置动画
        window.setWindowAnimations(R.style.BottomSheetDialogAnimation);
    }

    /**
     * Both view models are observed with the dialog as lifecycle owner, so the callbacks below run
     * on the main thread and can touch views directly.
     */
    private void initViewModel() {
        completionTitleViewModel = GeViewModel.create(this, CompletionTitleViewModel.class);
        completionTitleViewModel.getResult().observe(this, completionTitle -> showCompletionTitleResult(completionTitle));
        completionTitleViewModel.getErrorMessage().observe(this, errorMessage -> showCompletionTitleError(errorMessage));

        partialKnowledgeAddViewModel = GeViewModel.create(this, PartialKnowledgeAddViewModel.class);
        partialKnowledgeAddViewModel.getResult().observe(this, knowledgeAdd -> showKnowledgeAddResult(knowledgeAdd));
        partialKnowledgeAddViewModel.getErrorMessage().observe(this, s -> showKnowledgeAddError(s));
    }

    /**
     * The generating state is reset before anything else, so a null result still unlocks the
     * buttons; an empty title keeps whatever the user had typed.
     */
    private void showCompletionTitleResult(CompletionTitle completionTitle) {
        generatingTitleState(false);
        if (completionTitle != null) {
            String message = completionTitle.getTitle();
            Log.d(TAG, "智能生成标题成功 -> " + message);
            if (!TextUtils.isEmpty(message)) {
                titleEditText.setText(completionTitle.getTitle());
            }
            Toast.makeText(getContext(), "智能生成标题成功", Toast.LENGTH_SHORT).show();
        }
    }

    private void showCompletionTitleError(String errorMessage) {
        generatingTitleState(false);
        if (errorMessage != null) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Success and failure both end in dismiss(), so a failed save does not leave the dialog open
     * for a retry.
     */
    private void showKnowledgeAddResult(KnowledgeAdd knowledgeAdd) {
        Log.d(TAG, "部分对话添加到知识库成功: " + knowledgeAdd.getKnowledgeId());
        Toast.makeText(getContext(), "对话添加到知识库成功", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * A null error message falls back to a fixed generic toast, so the user always gets feedback
     * before the dialog closes.
     */
    private void showKnowledgeAddError(String errorString) {
        Log.d(TAG, "部分对话添加到知识库失败: " + errorString);
        if (errorString != null) {
            Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "添加失败", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void initView() {
        cancelTv = findViewById(R.id.cancel_tv);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmTv = findViewById(R.id.confirm_tv);
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null selection stops here with a prompt, and no request or analytics
                // event is sent.
                List<ChatDataDetail> chatDataDetailList = selectedMessagesGenerator.get();
                if (chatDataDetailList == null || chatDataDetailList.isEmpty()) {
                    Toast.makeText(getContext(), "请选择对话内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each message is sent as its message id. The title is sent exactly as typed and
                // may be empty.
                List<Integer> detailList = chatDataDetailList.stream()
                        .map(ChatDataDetail::getMessageId).collect(Collectors.toList());
                String title = titleEditText.getText().toString();
                // The confirm button is not disabled while the request is pending, so a second tap
                // before the result arrives sends another add call.
                partialKnowledgeAddViewModel.add(chatSessionId, title, detailList);
                Event.sendEvent("answerSavetoKnowledgeConfirm");
            }
        });

        titleEditText = findViewById(R.id.title_et);
        // The default title is a fixed prefix plus at most the first 10 characters of the
        // question, e.g. a 15-character question contributes its first 10 characters.
        String initText = "对话收藏：" + question2Title(question, 10);
        titleEditText.setText(initText);

        titleGeneratorTv = findViewById(R.id.title_generator_tv);
        titleGeneratorIv = findViewById(R.id.title_generator_iv);
        titleGeneratorTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ChatDataDetail> chatDataDetailList = selectedMessagesGenerator.get();
                // At least two messages are needed because element 0 is sent as the question and
                // element 1 as the answer; any further messages are ignored by the title request.
                if (chatDataDetailList == null || chatDataDetailList.size() < 2) {
                    Toast.makeText(getContext(), "请选择对话内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                ChatDataDetail questionDetail = chatDataDetailList.get(0);
                ChatDataDetail answerDetail = chatDataDetailList.get(1);
                // The UI is locked before the request starts, so the result or error callback is
                // what unlocks it again.
                generatingTitleState(true);
                completionTitleViewModel.generateTitle(questionDetail.getContent(), answerDetail.getContent());
                Event.EventBuilder builder = new Event.EventBuilder("generateSmartTitle");
                builder.putString("smartTitleLocation", "部分对话保存知识库");
                builder.send();
            }
        });
    }

    /**
     * Truncates to the first length characters, or returns the question unchanged if it is not
     * longer; a null question or a negative length gives "". With length 10, "abcdefghijkl"
     * becomes "abcdefghij" and "abc" stays "abc".
     */
    private String question2Title(String question, int length) {
        if (question == null) {
            return "";
        }
        if (length < 0) {
            return "";
        }
        int questionLength = question.length();
        if (questionLength > length) {
            return question.substring(0, length);
        } else {
            return question;
        }
    }

    /**
     * true shows and spins the indicator, makes the generator, the title field and confirm
     * unclickable, and half-fades confirm; false undoes each of these steps, so the two branches
     * must be kept in step.
     */
    private void generatingTitleState(boolean generating) {
        if (generating) {
            titleGeneratorIv.setVisibility(View.VISIBLE);
            titleGeneratorTv.setClickable(false);
            titleEditText.setClickable(false);

            confirmTv.setClickable(false);
            confirmTv.setAlpha(0.5f);

            startRotationAnimation(titleGeneratorIv);

            titleGeneratorTv.setText("生成中...");
        } else {
            stopRotationAnimation(titleGeneratorIv);

            titleGeneratorIv.setVisibility(View.GONE);
            titleGeneratorTv.setClickable(true);
            titleEditText.setClickable(true);

            confirmTv.setClickable(true);
            confirmTv.setAlpha(1.0f);

            titleGeneratorTv.setText("智能标题");
        }
    }

    /**
     * Key under which the running animator is stored on the view, shared by startRotationAnimation
     * and stopRotationAnimation.
     */
    private static final int ANIMATOR_TAG_KEY = 0x7F000001;

    /**
     * 启动ImageView旋转动画
     *
     * @param imageView 要执行动画的ImageView
     */
    private void startRotationAnimation(View imageView) {
        if (imageView == null) {
            return;
        }
        // 创建动画
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 360f);
        rotationAnimator.setDuration(1000); // 设置动画持续时间为1秒
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE); // 设置无限循环
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART); // 设置重复模式为重新开始
        rotationAnimator.setInterpolator(new LinearInterpolator()); // 设置线性插值器使旋转速度均匀

        // 启动动画
        rotationAnimator.start();

        // 保存动画引用以便后续停止
        imageView.setTag(ANIMATOR_TAG_KEY, rotationAnimator);
    }

    /**
     * 停止ImageView旋转动画
     *
     * @param imageView 要停止动画的ImageView
     */
    private void stopRotationAnimation(View imageView) {
        if (imageView == null) {
            return;
        }
        // 获取并停止动画
        Object tag = imageView.getTag(ANIMATOR_TAG_KEY);
        // If no animator was stored, for example when stop runs without a prior start, nothing is
        // cancelled.
        if (tag instanceof ObjectAnimator) {
            ObjectAnimator rotationAnimator = (ObjectAnimator) tag;
            rotationAnimator.cancel();
            // 清除标签中的引用
            imageView.setTag(ANIMATOR_TAG_KEY, null);
        }
    }

    @Override
    public void show() {
        // The analytics event is sent only after super.show() returns, so each call to show()
        // records one event.
        super.show();
        Event.sendEvent("answerSavetoKnowledge");
    }
}
