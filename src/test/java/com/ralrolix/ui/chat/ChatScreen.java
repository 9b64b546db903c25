package com.ralrolix.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ralrolix.R;
import com.ralrolix.TestBackend;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.ui.activity.ChatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test fixture: a logged-in user, the replacement server, and the chat screen as startChat opens it. */
final class ChatScreen extends TestBackend {
    ActivityController<ChatActivity> controller;

    ChatScreen() throws Exception {
        super("chat-test");
        MmkvManager.getInstance().mmkv.encode("privacy", true);
    }

    @Override
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        super.stop();
    }

    /** Opens the chat screen as the app does after login (ChatActivity.startChat). */
    ChatActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatActivity.startChat(app, null, true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Types the question into the input and taps send. */
    static void ask(ChatActivity activity, String question) {
        EditText input = activity.findViewById(R.id.chatInputEditText);
        input.setText(question);
        activity.findViewById(R.id.sendLayout).performClick();
        idle();
    }

    /** The texts a row shows in the chat list, in view order. */
    static String shown(ChatActivity activity, int position, int viewId) {
        StringBuilder sb = new StringBuilder();
        collect(row(activity, position).findViewById(viewId), sb);
        return sb.toString();
    }

    /** The laid-out view of one chat row. */
    static android.view.View row(ChatActivity activity, int position) {
        return row((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.chat_recycler_view), position);
    }

    /** The laid-out view of one row of a list. */
    static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Touches a row where one of its views is, as a finger does: whichever view takes touches there gets the tap. */
    static void touch(android.view.View row, int viewId) {
        android.view.View target = row.findViewById(viewId);
        touch(row, target, target.getWidth() / 2f, target.getHeight() / 2f);
    }

    /** Touches a row at (x, y) of one of its views. */
    static void touch(android.view.View row, android.view.View target, float x, float y) {
        for (android.view.View v = target; v != row; v = (android.view.View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void collect(android.view.View view, StringBuilder sb) {
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Waits until the chat holds count messages and the last answer is done. */
    static void waitForAnswer(ChatActivity activity, int count) throws InterruptedException {
        com.ralrolix.ui.adapter.ChatAdapter2 adapter = activity.chatLogic.listHelper.adapter;
        waitFor(() -> activity.chatLogic.chatState == 1 && adapter.getItemCount() == count
                && "[DONE]".equals(adapter.getItem(count - 1).getAnswerState()));
    }

    /** Opens the chat, asks the question and waits until its answer has streamed in. */
    ChatActivity answered(String question) throws Exception {
        ChatActivity activity = open();
        ask(activity, question);
        waitForAnswer(activity, 2);
        return activity;
    }

    /** The text on the clipboard, empty when there is none. */
    static String clipboard(ChatActivity activity) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

}
