/*
 * Robolectric tests of the chat screen's session drawer and answer actions, run against the
 * replacement server. Most tests first get an answered question so the server holds a session, and
 * open the drawer without animation. They then locate that session's row with `sessionPosition`.
 * Menu actions are reached by calling the adapter's listeners and the latest popup's listener
 * directly, not by real gestures. Each effect is then checked by polling the server through
 * `screen.post` and the drawer list until both agree. The answer-row tests tap views of row 1,
 * which is the answer, and read toasts, dialogs and adapter items.
 */
package com.ralrolix.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;

import com.ralrolix.R;
import com.ralrolix.model.MenuItem;
import com.ralrolix.model.SessionData;
import com.ralrolix.ui.activity.ChatActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPopupMenu;

/** The session drawer of the chat screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest extends ChatScreenTest {
    /** Asks one question so the server holds a session, then opens the drawer and finds it there. */
    private ChatActivity chatWithOneSession() throws Exception {
        // Answering a question makes the server hold one session whose id matches
        // activity.session.
        ChatActivity activity = screen.answered("3+4等于多少");
        // Passing false opens the drawer at once, with no animation to run.
        activity.drawerLogic.drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer list fills asynchronously, so the test waits until the current session's row
        // appears.
        ChatScreen.waitFor(() -> sessionPosition(activity) >= 0);
        return activity;
    }

    /**
     * Linear scan that returns the index of the row whose session id equals the open session's id,
     * or -1. Rows without a chat menu item are skipped.
     */
    private static int sessionPosition(ChatActivity activity) {
        java.util.List<MenuItem> items = activity.drawerLogic.menuAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            SessionData data = items.get(i).getChatMenuItem();
            if (data != null && data.getChatSessionId().equals(activity.session.getChatSessionId())) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the open session's row in the drawer and picks an entry of its menu. */
    private static void contextMenu(ChatActivity activity, int itemId) {
        // Calls the long-click listener directly with the session's position. With no matching
        // row, that position would be -1.
        activity.drawerLogic.menuAdapter.getOnItemLongClickListener()
                .onLongClick(activity.drawerLogic.menuAdapter, activity.findViewById(R.id.menu_list_recycle_view), sessionPosition(activity));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown; its click listener is invoked with the chosen menu item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ChatScreen.idle();
    }

    @Test
    public void theDrawerListsTheSessionAndOpensItWithItsMessages() throws Exception {
        ChatActivity activity = chatWithOneSession();
        int position = sessionPosition(activity);
        SessionData session = activity.drawerLogic.menuAdapter.getItems().get(position).getChatMenuItem();
        assertEquals(activity.session.getChatSessionId(), session.getChatSessionId());

        // Calls the row's click listener directly, as a tap on the session row would.
        activity.drawerLogic.menuAdapter.getOnItemClickListener()
                .onClick(activity.drawerLogic.menuAdapter, activity.findViewById(R.id.menu_list_recycle_view), position);
        // The drawer's close animation runs through draw passes, which Robolectric doesn't make: finish it at once.
        activity.drawerLogic.drawerLayout.closeDrawer(GravityCompat.START, false);
        // Opening a session starts a new ChatActivity; the test waits until that start is
        // recorded.
        ChatScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        // The reopened screen loads the session's question and answer from the server, two items
        // in total.
        ChatScreen.waitFor(() -> reopened.chatLogic.listHelper.adapter.getItemCount() == 2);
        assertEquals("3+4等于多少", reopened.chatLogic.listHelper.adapter.getItem(0).getContent());
        // The answer to 3+4 has to contain "7".
        assertTrue(reopened.chatLogic.listHelper.adapter.getItem(1).getContent().contains("7"));
    }

    @Test
    public void renameFromTheLongPressMenuReachesTheServerAndTheList() throws Exception {
        ChatActivity activity = chatWithOneSession();
        String title = activity.drawerLogic.menuAdapter.getItems().get(sessionPosition(activity)).getText();
        // Confirming an empty title is rejected with a toast, and the row keeps its old title.
        contextMenu(activity, R.id.edit_item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText("");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(title, activity.drawerLogic.menuAdapter.getItems().get(sessionPosition(activity)).getText());

        contextMenu(activity, R.id.edit_item);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_content)).setText("加法练习");
        dialog.findViewById(R.id.tv_confirm).performClick();

        // Polls the server until it lists exactly one session carrying the new title; any
        // exception counts as not yet.
        ChatScreen.waitFor(() -> {
            try {
                JSONArray list = screen.post("dispatch/chat/query_session_list", "{}").getJSONObject("data").optJSONArray("sessions");
                return list != null && list.length() == 1 && "加法练习".equals(list.getJSONObject(0).getString("title"));
            } catch (Exception e) {
                return false;
            }
        });
        // The drawer row must then show the same title.
        ChatScreen.waitFor(() -> "加法练习".equals(activity.drawerLogic.menuAdapter.getItems().get(sessionPosition(activity)).getText()));
    }

    @Test
    public void deleteFromTheLongPressMenuReachesTheServerAndTheList() throws Exception {
        ChatActivity activity = chatWithOneSession();
        contextMenu(activity, R.id.delete_item);
        // Deleting asks for confirmation first, and only the confirm button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();

        // A missing or empty sessions array both count as deleted.
        ChatScreen.waitFor(() -> {
            try {
                JSONArray list = screen.post("dispatch/chat/query_session_list", "{}").getJSONObject("data").optJSONArray("sessions");
                return list == null || list.length() == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The drawer row disappears once the list is refreshed.
        ChatScreen.waitFor(() -> sessionPosition(activity) < 0);
    }

    /** Taps the "fun" button and the one row of the popup it shows. */
    private static void tapFunMenuRow(ChatActivity activity) {
        // The fun button shows a popup window, which is read as the latest one Robolectric
        // recorded for the application.
        activity.findViewById(R.id.fun).performClick();
        ChatScreen.idle();
        androidx.recyclerview.widget.RecyclerView rows = shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.rv_pop);
        // Row 0 toggles: on this session the first tap adds it to the knowledge base and the
        // second removes it.
        ChatScreen.row(rows, 0).performClick();
        ChatScreen.idle();
    }

    private int serverKnowledgeCount() {
        try {
            // Counts the first page of at most 20 items, so larger bases are undercounted.
            return screen.post("knowledge/userKnowledge/list", "{\"pageSize\":20,\"pageNum\":1}")
                    .getJSONObject("data").getJSONArray("list").length();
        } catch (Exception e) {
            // Returns -1 on any failure, so waits that compare against 1 keep polling.
            return -1;
        }
    }

    @Test
    public void theFunMenuAddsTheSessionToTheKnowledgeBaseAndRemovesIt() throws Exception {
        ChatActivity activity = chatWithOneSession();
        activity.drawerLogic.drawerLayout.closeDrawer(GravityCompat.START, false);
        tapFunMenuRow(activity);
        // Adding sets the session's knowledge id, which is how the test knows the request
        // finished.
        ChatScreen.waitFor(() -> !android.text.TextUtils.isEmpty(activity.session.getKnowledgeId()));
        assertEquals(1, serverKnowledgeCount());

        tapFunMenuRow(activity);
        // Removing asks for confirmation before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        ChatScreen.waitFor(() -> android.text.TextUtils.isEmpty(activity.session.getKnowledgeId()));
        assertEquals(0, serverKnowledgeCount());
    }

    @Test
    public void theDrawerMenuAddsASessionToTheKnowledgeBase() throws Exception {
        ChatActivity activity = chatWithOneSession();
        // The drawer menu's knowledge item adds the session. Both the server count and the row's
        // own knowledge id must reflect it.
        contextMenu(activity, R.id.knowledge_item);
        ChatScreen.waitFor(() -> serverKnowledgeCount() == 1);
        ChatScreen.waitFor(() -> !android.text.TextUtils.isEmpty(activity.drawerLogic.menuAdapter.getItems()
                .get(sessionPosition(activity)).getChatMenuItem().getKnowledgeId()));
    }

    @Test
    public void thumbsDownOpensTheFeedbackDialogAndMarksTheAnswer() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        // Thumbs down opens a FeedbackDialog; the test picks reason row 1 and sends.
        ChatScreen.row(activity, 1).findViewById(R.id.thumb_down).performClick();
        ChatScreen.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.ralrolix.ui.widget.FeedbackDialog);
        androidx.recyclerview.widget.RecyclerView reasons = dialog.findViewById(R.id.rv_reasons);
        ChatScreen.row(reasons, 1).performClick();
        dialog.findViewById(R.id.btn_send).performClick();
        ChatScreen.idle();

        // After sending, the answer item is marked as having feedback, a success toast appears and
        // the dialog closes.
        assertTrue(activity.chatLogic.listHelper.adapter.getItem(1).isFeedback());
        assertEquals("提交成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void regenerateAsksTheQuestionAgainAndStreamsANewAnswer() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        // Regenerating appends a new pair of rows rather than replacing the old ones: item 2
        // repeats the question, and item 3 holds a new answer containing 42.
        ChatScreen.row(activity, 1).findViewById(R.id.regenerate).performClick();
        ChatScreen.waitForAnswer(activity, 4);
        assertEquals("6*7等于多少", activity.chatLogic.listHelper.adapter.getItem(2).getContent());
        assertTrue(activity.chatLogic.listHelper.adapter.getItem(3).getContent().contains("42"));
    }

    @Test
    public void copyingAnAnswerPutsItsTextOnTheClipboard() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        // The copy button puts the answer text, as the replacement server wrote it, on the
        // clipboard and shows a toast.
        ChatScreen.row(activity, 1).findViewById(R.id.copy_outside).performClick();
        ChatScreen.idle();
        assertEquals("计算结果：6*7 = 42", ChatScreen.clipboard(activity));
        assertEquals("已复制", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
