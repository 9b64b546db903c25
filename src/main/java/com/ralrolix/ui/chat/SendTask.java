package com.ralrolix.ui.chat;

import java.util.ArrayList;

/**
 * Sends a question from the input: 0 recognised voice text, 1 the send button.
 */
class SendTask implements Runnable {
    public final ChatLogic logic;
    public final String text;
    public final int kind;

    public SendTask(ChatLogic logic, String text, int kind) {
        this.logic = logic;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        logic.sendQuestion(text, logic.request.getParentMessageId(),
                new ArrayList<>(logic.fileAdapter.getItems()));
    }
}
