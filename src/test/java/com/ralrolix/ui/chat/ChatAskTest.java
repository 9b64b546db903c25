/*
 * Drives the chat screen through the inherited screen field and the ChatScreen helpers, checking
 * streamed answers with their thinking text, a follow-up question chained to the previous answer,
 * stopping mid-stream, refusing a blank question, an expired login, and starting a new chat. Rows
 * in the adapter alternate question and answer, so one turn leaves two rows and two turns leave
 * four. chatState is waited for as 3 while an answer streams and expected as 1 once the screen
 * accepts input again.
 */
package com.ralrolix.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.ui.adapter.ChatAdapter2;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.SplashActivity;

import com.ralrolix.manager.MmkvManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Asking from the chat screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatAskTest extends ChatScreenTest {
    @Test
    public void twoQuestionsStreamTheirAnswersAndTheSecondChainsToTheFirst() throws Exception {
        ChatActivity activity = screen.open();
        // Position 0 holds the question and position 1 its answer; later turns append in the same
        // order.
        ChatAdapter2 adapter = activity.chatLogic.listHelper.adapter;

        ChatScreen.ask(activity, "1+2等于多少");
        ChatScreen.waitForAnswer(activity, 2);
        ChatDataDetail first = adapter.getItem(1);
        assertTrue(first.getThinkingContent().contains("这是一个算式"));
        String shown = ChatScreen.shown(activity, 1, R.id.common_markdown_view);
        // The rendered view must show the result but no literal "**", so emphasis in the answer is
        // rendered rather than shown as raw markdown.
        assertTrue(shown, shown.contains("计算结果：1+2 = 3") && !shown.contains("**"));
        assertTrue(ChatScreen.shown(activity, 1, R.id.tv_answer_thinking).contains("这是一个算式"));

        ChatScreen.ask(activity, "2*5等于多少");
        ChatScreen.waitForAnswer(activity, 4);
        // Chaining: the second question at position 2 takes the first answer's message id as its
        // parent id.
        assertEquals(first.getMessageId(), adapter.getItem(2).getParentId());
        assertTrue(adapter.getItem(3).getContent().contains("10"));
    }

    @Test
    public void anExpressionWithStarsShowsAsTypedInTheAnswerAndItsThinking() throws Exception {
        ChatActivity activity = screen.answered("35*12+35*20等于多少");
        String answer = ChatScreen.shown(activity, 1, R.id.common_markdown_view);
        // Unlike the emphasis check above, stars typed inside the expression must survive
        // rendering, both in the answer and in the thinking view that quotes the question.
        assertTrue(answer, answer.contains("计算结果：35*12+35*20 = 1120"));
        String thinking = ChatScreen.shown(activity, 1, R.id.tv_answer_thinking);
        assertTrue(thinking, thinking.contains("问题：「35*12+35*20等于多少」"));
    }

    @Test
    public void stopWhileStreamingKeepsThePartialAnswerAndFreesTheInput() throws Exception {
        ChatActivity activity = screen.open();
        ChatAdapter2 adapter = activity.chatLogic.listHelper.adapter;
        ChatScreen.ask(activity, "请介绍一下本地替代服务器能回答哪些问题，以及它是怎样根据知识库、附加文件和保存的网页来回答的");
        // Waiting for state 3 ensures the answer is still streaming when the send button is
        // tapped, so the tap acts as a stop.
        ChatScreen.waitFor(() -> activity.chatLogic.chatState == 3);

        activity.findViewById(R.id.sendLayout).performClick();
        // The answer row is marked "[CANCEL]" and the state returns to 1, which frees the input.
        ChatScreen.waitFor(() -> "[CANCEL]".equals(adapter.getItem(1).getAnswerState()) && activity.chatLogic.chatState == 1);
        String partial = adapter.getItem(1).getContent();
        // After the sleep and an idle pass the content must equal the copy taken at cancel time,
        // so no chunk is appended after the stop.
        Thread.sleep(300);
        ChatScreen.idle();
        assertEquals(partial, adapter.getItem(1).getContent());
    }

    @Test
    public void aBlankQuestionIsRefusedWithATip() throws Exception {
        ChatActivity activity = screen.open();
        // A question of only spaces counts as blank: a tip is shown, no row is added and the state
        // stays 1.
        ChatScreen.ask(activity, "   ");
        assertEquals("请输入问题", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.chatLogic.listHelper.adapter.getItemCount());
        assertEquals(1, activity.chatLogic.chatState);
    }

    @Test
    public void anExpiredLoginShowsTheServersMessageAndClearsTheLogin() throws Exception {
        ChatActivity activity = screen.open();
        // The token is replaced only after the screen has opened, so it is the question that meets
        // the rejection; the toast carries the server's text, the token is emptied, and the screen
        // finishes and starts the splash screen.
        MmkvManager.getInstance().putString("loginToken", "expired");
        ChatScreen.ask(activity, "1+1等于多少");
        ChatScreen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(android.text.TextUtils.isEmpty(MmkvManager.getInstance().getString("loginToken")));
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newChatOnAnEmptyChatSaysSoAndOtherwiseStartsAFreshSession() throws Exception {
        ChatActivity activity = screen.open();
        // On a chat with no rows, new chat only shows a tip; after a turn it empties the list, and
        // the next question opens a new session id.
        activity.findViewById(R.id.new_chat).performClick();
        ChatScreen.idle();
        assertEquals("已经是最新对话啦", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ChatScreen.ask(activity, "6*7等于多少");
        ChatScreen.waitForAnswer(activity, 2);
        String first = activity.session.getChatSessionId();
        activity.findViewById(R.id.new_chat).performClick();
        ChatScreen.idle();
        assertEquals(0, activity.chatLogic.listHelper.adapter.getItemCount());

        ChatScreen.ask(activity, "3+4等于多少");
        ChatScreen.waitForAnswer(activity, 2);
        assertNotEquals(first, activity.session.getChatSessionId());
        // Two sessions are listed because the first tap on an empty chat created none; only the
        // two asked questions did.
        assertEquals(2, screen.post("dispatch/chat/query_session_list", "{}").getJSONObject("data").getJSONArray("sessions").length());
    }
}
