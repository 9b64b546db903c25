/*
 * Second chat page built on BaseActivity: it inflates activity_chat2, resizes for the soft
 * keyboard with a StackLayoutConfig listener, and wires the edit, image and voice mode buttons to
 * their listeners, each given this activity.
 */
package com.ralrolix.ui.activity;

import com.ralrolix.R;
import com.ralrolix.ui.widget.ChatInputMixView;
import com.gyf.immersionbar.ImmersionBar;

public class ChatActivity2 extends BaseActivity {

    public ChatInputMixView inputMixView;

    // 输入模式状态
    public static final int INPUT_STATE_NONE = 0;


    @Override
    public final int getLayoutId() {
        return R.layout.activity_chat2;
    }

    @Override
    public final ImmersionBar initImmersionBar() {
        ImmersionBar bar = super.initImmersionBar();
        // 16 = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        bar.keyboardEnable(true, 16);
        StackLayoutConfig listener = new StackLayoutConfig();
        bar.setOnKeyboardListener(listener);
        return bar;
    }

    @Override
    public final void initData() {
        inputMixView = findViewById(R.id.inputMixView);

        findViewById(R.id.modeEdit).setOnClickListener(new EditModeClickListener(this));

        findViewById(R.id.modeImage).setOnClickListener(new ImageModeClickListener(this));

        findViewById(R.id.modeVoice).setOnClickListener(new VoiceModeClickListener(this));
    }

}
