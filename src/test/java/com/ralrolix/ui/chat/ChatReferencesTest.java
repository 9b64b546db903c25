/*
 * Robolectric tests that drive the chat screen against the replacement server, checking how an
 * answer's web sources, its cited knowledge and its inline citation marks behave. Each test first
 * seeds the server through `screen.post`. It then opens the chat and asks through `askWith` or the
 * `ChatScreen` helpers, and taps views in the answer row. Robolectric only records activity
 * starts, so each started intent is read with `shadowOf(...).getNextStartedActivity()` and built
 * into the next screen by hand. Results are checked both in the views and by querying the server
 * again. `screen` comes from `ChatScreenTest`, which builds a fresh fixture before each test and
 * stops it after.
 */
package com.ralrolix.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.SessionData;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.ChatDetailActivity;
import com.ralrolix.ui.activity.ChatKnowledgeListActivity;
import com.ralrolix.ui.activity.PreviewActivity;
import com.ralrolix.ui.activity.ReferenceActivity;
import com.ralrolix.ui.activity.WebViewActivity;
import com.ralrolix.ui.activity.X5WebViewActivity;
import com.ralrolix.ui.span.ReferenceClickableSpan;
import com.ralrolix.ui.widget.ReferenceBottomSheetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** An answer's web sources, its cited knowledge and its citation marks, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatReferencesTest extends ChatScreenTest {
    /**
     * JSON body for one web page sent to the knowledge web/add endpoint. The tests later expect
     * this same url and title to come back in the sources list, the web views and the
     * cited-knowledge list.
     */
    private static final String PAGE = "{\"url\":\"https://river.example/yangtze\",\"title\":\"长江流域概况\",\"summary\":\"长江全长约6300公里\"}";

    /** Switches a mode of the input on (its button) once the knowledge count is known, asks and waits for the answer. */
    private static void askWith(ChatActivity activity, int modeButton, String question) throws Exception {
        // Polls until the local knowledge store counts at least one item, so a caller must have
        // added knowledge on the server first; with an empty base this condition never becomes
        // true.
        ChatScreen.waitFor(() -> MmkvManager.getInstance().knowledgeStore.getCount() > 0);
        activity.findViewById(modeButton).performClick();
        ChatScreen.ask(activity, question);
        // Two items means the question row at position 0 and the answer row at position 1, with
        // the answer streamed to its end.
        ChatScreen.waitForAnswer(activity, 2);
    }

    private int knowledgeCount() throws Exception {
        // Asks the server, not the app, so the assertions see what the taps actually stored; the
        // count is read from data.count.
        return screen.post("knowledge/userKnowledge/count", "{}").getJSONObject("data").getInt("count");
    }

    @Test
    public void theWebSourcesListOpensAPageAndTakesItOutOfTheKnowledgeBaseAndBack() throws Exception {
        // The page is stored before the chat opens, so the knowledge count is non-zero and
        // askWith's wait can end.
        screen.post("knowledge/userKnowledge/web/add", PAGE);
        ChatActivity activity = screen.open();
        askWith(activity, R.id.aiNetSearchImageView, "长江有多长");
        // Row 1 is the answer; its web-reference label reports the single stored page as searched.
        assertEquals("已搜索 1 个网页", ChatScreen.shown(activity, 1, R.id.tv_reference_web));

        ChatScreen.row(activity, 1).findViewById(R.id.iv_reference_web).performClick();
        // The tap only records an intent; building ReferenceActivity from it gives the sources
        // screen that the app would show.
        ReferenceActivity sources = Robolectric.buildActivity(ReferenceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = sources.findViewById(R.id.recyclerView);
        assertEquals("长江流域概况", ((TextView) ChatScreen.row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
        ChatScreen.row(list, 0).performClick();
        Intent page = shadowOf(sources).getNextStartedActivity();
        // A tap on a source card opens the plain WebViewActivity with the page's url as the "url"
        // extra.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://river.example/yangtze", page.getStringExtra("url"));

        // The card's mark shows whether the page is stored, and a tap on it takes it out or puts it back.
        assertTrue(ChatScreen.row(list, 0).findViewById(R.id.ivInteractive).isSelected());
        // Uses a dispatched touch at the mark's centre, so the view that really takes touches
        // there receives it.
        ChatScreen.touch(ChatScreen.row(list, 0), R.id.ivInteractive);
        // The removal goes through the server and ends asynchronously, so the test waits for the
        // mark to clear and only then checks the stored count is zero.
        ChatScreen.waitFor(() -> !ChatScreen.row(list, 0).findViewById(R.id.ivInteractive).isSelected());
        assertEquals(0, knowledgeCount());
        ChatScreen.touch(ChatScreen.row(list, 0), R.id.ivInteractive);
        ChatScreen.waitFor(() -> ChatScreen.row(list, 0).findViewById(R.id.ivInteractive).isSelected());
        assertEquals(1, knowledgeCount());

        // Taken out elsewhere, the page shows as not stored when the sources open again, and a tap adds it.
        screen.post("knowledge/userKnowledge/delete", "{\"id\":\"" + sources.adapter.getItem(0).getKnowledgeId() + "\"}");
        ChatScreen.row(activity, 1).findViewById(R.id.iv_reference_web).performClick();
        RecyclerView again = Robolectric.buildActivity(ReferenceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .findViewById(R.id.recyclerView);
        // The stored state reaches the reopened list after setup, so the test waits for the
        // unselected mark instead of asserting it at once.
        ChatScreen.waitFor(() -> !ChatScreen.row(again, 0).findViewById(R.id.ivInteractive).isSelected());
        ChatScreen.touch(ChatScreen.row(again, 0), R.id.ivInteractive);
        ChatScreen.waitFor(() -> ChatScreen.row(again, 0).findViewById(R.id.ivInteractive).isSelected());
        // The tap adds the page again, bringing the server back to one item.
        assertEquals(1, knowledgeCount());
    }

    @Test
    public void theCitedKnowledgeListOpensAPageAndAFileAndTakesADislikeAndItsUndo() throws Exception {
        // Uploads a markdown file straight through the service; blockingFirst waits for the reply,
        // whose "data" field is the new knowledge id.
        String fileId = new JSONObject(HttpApiService.uploadFile2("长江.md",
                new ByteArrayInputStream("长江全长约6300公里，是中国第一长河。".getBytes(StandardCharsets.UTF_8))).blockingFirst()).getString("data");
        // With the file and the page both stored, the answer cites two knowledge items.
        screen.post("knowledge/userKnowledge/web/add", PAGE);
        // Polls the status endpoint until the file's status is "normal". Any exception, such as
        // the id not yet being present in the reply, counts as not ready.
        ChatScreen.waitFor(() -> {
            try {
                return "normal".equals(screen.post("knowledge/userKnowledge/statusAndDetail", "{\"knowledgeIdList\":[\"" + fileId + "\"]}")
                        .getJSONObject("data").getJSONObject(fileId).getString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        ChatActivity activity = screen.open();
        askWith(activity, R.id.aiKnowledgeImageView, "长江有多长");

        ChatScreen.row(activity, 1).findViewById(R.id.iv_reference_knowledge).performClick();
        // A rotation rebuilds the screen; it shows the same references.
        ChatKnowledgeListActivity cited = Robolectric.buildActivity(ChatKnowledgeListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().recreate().get();
        RecyclerView list = cited.findViewById(R.id.recyclerView);
        assertEquals(2, cited.knowledgeAdapter.getItemCount());
        // The test does not rely on the order of the two items and picks the web item's index. For
        // example, if item 0 has type "web", then web is 0 and the file is at 1 - web = 1.
        int web = "web".equals(cited.knowledgeAdapter.getItem(0).getType()) ? 0 : 1;

        ChatScreen.row(list, web).performClick();
        // A cited web item opens in X5WebViewActivity, whose shadowed web view records the loaded
        // url.
        X5WebViewActivity x5 = Robolectric.buildActivity(X5WebViewActivity.class, shadowOf(cited).getNextStartedActivity()).setup().get();
        assertEquals("https://river.example/yangtze", shadowOf(x5.webView).getLastLoadedUrl());
        assertEquals("长江流域概况", x5.titleView.getText().toString());
        ChatScreen.row(list, 1 - web).performClick();
        // The preview start is not recorded right after the click, so the test waits until an
        // intent is there.
        ChatScreen.waitFor(() -> shadowOf(cited).peekNextStartedActivity() != null);
        Intent preview = shadowOf(cited).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The "filePath" extra names a local file whose content is exactly the uploaded text.
        assertEquals("长江全长约6300公里，是中国第一长河。", Files.readString(Paths.get(preview.getStringExtra("filePath"))));

        // The feedback query keys on the session and on the answer's messageId, which is written
        // without quotes as a number.
        String query = "{\"chatSessionId\":\"" + activity.session.getChatSessionId() + "\",\"messageId\":"
                + activity.chatLogic.listHelper.adapter.getItem(1).getMessageId() + "}";
        // The id of the first cited item is the key into the server's knowledgeFeedbackType map.
        String id = cited.knowledgeAdapter.getItem(0).getId();
        // Order matters. The first tap selects the mark and stores BAD; the second clears it and
        // the server reports GOOD. The mark is selected exactly when the expected feedback is BAD.
        for (String feedback : new String[]{"BAD", "GOOD"}) {
            ChatScreen.row(list, 0).findViewById(R.id.ivInteractive).performClick();
            ChatScreen.waitFor(() -> ChatScreen.row(list, 0).findViewById(R.id.ivInteractive).isSelected() == feedback.equals("BAD"));
            assertEquals(feedback, screen.post("knowledge/userKnowledge/queryFeedback", query)
                    .getJSONObject("data").getJSONObject("knowledgeFeedbackType").getString(id));
        }
    }

    /** The first citation mark in the text views under a view, with the view that shows it. */
    private static Object[] mark(View view) {
        // Depth-first search. A TextView with Spanned text ends the search in its branch and
        // returns it paired with its first ReferenceClickableSpan, or null if it has none.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ReferenceClickableSpan[] spans = text.getSpans(0, text.length(), ReferenceClickableSpan.class);
            return spans.length > 0 ? new Object[]{view, spans[0]} : null;
        }
        // Children are searched in order, and the first one that holds a mark wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Object[] found = mark(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no text view under the view carries a citation mark.
        return null;
    }

    @Test
    public void aKnowledgeMarkOpensTheSheetWhosePastChatOpensInDetailAndContinuesInTheChat() throws Exception {
        ChatActivity activity = screen.open();
        ChatScreen.ask(activity, "长江有多长");
        ChatScreen.waitForAnswer(activity, 2);
        String pastChat = activity.session.getChatSessionId();
        // Stores the first chat as chat knowledge, so the next answer can cite it.
        screen.post("knowledge/userKnowledge/chat/add", "{\"chatSessionId\":\"" + pastChat + "\"}");
        // Starts a new chat, so the second question is asked in a different session from the one
        // it cites.
        activity.findViewById(R.id.new_chat).performClick();
        screen.controller.pause().resume(); // back on the screen, the chat reads the knowledge count again
        askWith(activity, R.id.aiKnowledgeImageView, "长江到底有多长");

        // The raw "[knowledge:" tags from the answer must not appear as text; they are shown as
        // clickable marks instead.
        assertTrue(!ChatScreen.shown(activity, 1, R.id.common_markdown_view).contains("[knowledge:"));
        Object[] mark = mark(ChatScreen.row(activity, 1).findViewById(R.id.common_markdown_view));
        TextView markView = (TextView) mark[0];
        Layout layout = markView.getLayout();
        // The touch point is derived from the span's start offset. The offset gives the line. x is
        // the glyph's horizontal position plus the left padding plus 1 px, so it falls inside the
        // mark. y is the middle of that line plus the top padding. For example, with padding 16
        // and a position of 200, x is 217.
        int at = ((Spanned) markView.getText()).getSpanStart(mark[1]);
        int line = layout.getLineForOffset(at);
        ChatScreen.touch(ChatScreen.row(activity, 1), markView, markView.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 1,
                markView.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
        // The sheet is found by the tag under which the marked tap shows it.
        ReferenceBottomSheetDialog sheet = (ReferenceBottomSheetDialog) activity.getSupportFragmentManager().findFragmentByTag("ReferenceBottomSheetDialog");
        // The first row of the sheet is the past chat stored as knowledge.
        ChatScreen.row((RecyclerView) sheet.getDialog().findViewById(R.id.rv_list), 0).performClick();
        ChatScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The detail screen loads the past chat's two messages asynchronously.
        ChatScreen.waitFor(() -> detail.chatAdapter.getItemCount() == 2);
        assertEquals("长江有多长", ((TextView) ChatScreen.row(detail.recyclerView, 0).findViewById(R.id.tv_content)).getText().toString());
        assertTrue(((TextView) ChatScreen.row(detail.recyclerView, 1).findViewById(R.id.tv_content)).getText().toString().contains("你的问题是「长江有多长」"));

        // Continuing from the detail starts ChatActivity with the past session as "sessionData"
        // and finishes the detail screen.
        detail.sendButton.performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(pastChat, ((SessionData) chat.getSerializableExtra("sessionData")).getChatSessionId());
        assertTrue(detail.isFinishing());
    }
}
