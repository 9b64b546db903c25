package com.ralrolix.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.ui.adapter.ChatAdapter2;
import com.ralrolix.ui.activity.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: asking from the chat screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatAskTest {
    private ChatScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new ChatScreen();
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    private static boolean answered(ChatAdapter2 adapter, int count) {
        return adapter.getItemCount() == count && "[DONE]".equals(adapter.getItem(count - 1).getAnswerState());
    }

    @Test
    public void twoQuestionsStreamTheirAnswersAndTheSecondChainsToTheFirst() throws Exception {
        ChatActivity activity = screen.open();
        ChatAdapter2 adapter = activity.chatLogic.listHelper.adapter;

        ChatScreen.ask(activity, "1+2等于多少");
        ChatScreen.waitFor(() -> answered(adapter, 2));
        ChatDataDetail first = adapter.getItem(1);
        assertTrue(first.getContent(), first.getContent().contains("3"));

        ChatScreen.ask(activity, "2*5等于多少");
        ChatScreen.waitFor(() -> answered(adapter, 4));
        assertEquals(first.getMessageId(), adapter.getItem(2).getParentId());
        assertTrue(adapter.getItem(3).getContent().contains("10"));
    }
}
