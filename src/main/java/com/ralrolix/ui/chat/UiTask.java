package com.ralrolix.ui.chat;

import com.ralrolix.voice.VoiceEngine;

/**
 * UI-thread work of ChatLogic: 0 after a voice error, 1 after an answer ends.
 */
class UiTask implements Runnable {
    public final ChatLogic logic;
    public final int kind;

    public UiTask(ChatLogic logic, int kind) {
        this.logic = logic;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!logic.isActivityAlive()) {
            return;
        }
        if (kind == 0) {
            // the recording failed: stop the engine so the next press starts afresh
            VoiceEngine.getInstance().stopEngine();
            return;
        }
        // the answer has ended: the input is idle again and the list follows the last row
        logic.chatState = 1;
        logic.inputView.setInteractiveState(1);
        logic.listHelper.layoutManager.scrollToBottom();
        logic.activity.refreshSessionList();
    }
}
