/*
 * Robolectric tests of the chat's message actions and sharing, run against the replacement server.
 * Each test gets an answered question through `screen.answered` and taps row views through `tap`,
 * which clicks and then idles the looper. The image-sharing helper keeps the previous share
 * dialog, so it can wait for a new one. The link helper creates a share directly on the server.
 * The deep-link tests deliver a view intent either to the running screen or as a cold launch, then
 * follow the new session into the drawer and the server.
 */
package com.ralrolix.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;

import com.ralrolix.R;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.adapter.ChatAdapter2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Message actions (copy a question, thumbs up, save a selection) and sharing, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatShareTest extends ChatScreenTest {
    /** Taps a view of one chat row. */
    private static void tap(ChatActivity activity, int position, int viewId) {
        // ChatScreen.row lays the list out first, so the row exists before its view is clicked,
        // and idle runs the work the click posts.
        ChatScreen.row(activity, position).findViewById(viewId).performClick();
        ChatScreen.idle();
    }

    @Test
    public void copyingAQuestionPutsItsTextOnTheClipboard() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        // A tap on the question text copies it and shows a toast.
        tap(activity, 0, R.id.chat_item_ques_tv);
        assertEquals("6*7等于多少", ChatScreen.clipboard(activity));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thumbsUpThanksWithoutAFeedbackDialog() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        tap(activity, 1, R.id.thumb_up);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // Thumbs up only shows a toast; no dialog of any kind has been recorded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLongPressedAnswerAndItsQuestionAreSavedToTheKnowledgeBaseUnderAProposedTitle() throws Exception {
        ChatActivity activity = screen.answered("请问6*7等于多少？");
        // performLongClick returns false for the question row because nothing handles the long
        // press there.
        assertFalse(ChatScreen.row(activity, 0).performLongClick()); // a question starts no selection
        // A long press on the answer opens the save dialog, with a title made from a fixed prefix
        // and the question.
        ChatScreen.row(activity, 1).performLongClick();
        ChatScreen.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.title_et);
        assertEquals("对话收藏：请问6*7等于多少？", title.getText().toString());

        dialog.findViewById(R.id.title_generator_tv).performClick();
        // The generator fills the title asynchronously from the server, so the test waits for the
        // proposed text.
        ChatScreen.waitFor(() -> "6*7等于多少".equals(title.getText().toString()));
        dialog.findViewById(R.id.confirm_tv).performClick();
        ChatScreen.waitFor(() -> !dialog.isShowing());
        assertEquals("对话添加到知识库成功", ShadowToast.getTextOfLatestToast());
        // The saved entry is the first item of the server's knowledge list, holding the proposed
        // title and the answer text.
        JSONObject saved = screen.post("knowledge/userKnowledge/list", "{\"pageSize\":20,\"pageNum\":1}")
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("6*7等于多少", saved.getString("name"));
        assertTrue(saved.getString("content"), saved.getString("content").contains("42"));
        ChatScreen.idle();
        // Idling first lets posted UI work run, after which the answer has left its sharing state.
        assertFalse(activity.chatLogic.listHelper.adapter.getItem(1).isSharingStatus());
    }

    @Test
    public void copyLinkSharesTheAnswerAsAPageThatShowsIt() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        tap(activity, 1, R.id.share);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_copy_link).performClick();
        // The link is made over the network, so the test waits until the clipboard holds a url
        // under the server's /share/ path.
        ChatScreen.waitFor(() -> ChatScreen.clipboard(activity).startsWith(screen.server.origin() + "/share/"));
        assertEquals("复制链接成功", ShadowToast.getTextOfLatestToast());
        // Fetches the shared page over HTTP; try-with-resources closes the response, and the html
        // has to contain both the question and the answer.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(ChatScreen.clipboard(activity)).build()).execute()) {
            String html = page.body().string();
            assertTrue(html, html.contains("6*7等于多少") && html.contains("42"));
        }
    }

    /** Shares one answer as an image from the share sheet; returns the card the image dialog shows. */
    private static Bitmap shareImage(ChatActivity activity, int position) throws Exception {
        // Keeps the current dialog reference, so the wait below only ends when this share has made
        // a new one.
        Dialog before = activity.chatLogic.listHelper.shareImageDialog;
        tap(activity, position, R.id.share);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_generate_image).performClick();
        ChatScreen.waitFor(() -> activity.chatLogic.listHelper.shareImageDialog != before);
        ImageView card = activity.chatLogic.listHelper.shareImageDialog.findViewById(R.id.iv_share);
        // The card is drawn asynchronously, so the test waits until the image view holds a
        // drawable.
        ChatScreen.waitFor(() -> card.getDrawable() != null);
        return ((BitmapDrawable) card.getDrawable()).getBitmap();
    }

    /**
     * Native graphics draws the card with real pixels, which lets two cards be compared by content
     * with sameAs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void generateImageShowsACardOfTheSharedAnswerAndWeChatIsReportedAbsent() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        Bitmap first = shareImage(activity, 1);
        Dialog image = activity.chatLogic.listHelper.shareImageDialog;
        assertTrue(image.isShowing());

        // WeChat is not installed under Robolectric, so the button reports that and closes the
        // dialog.
        image.findViewById(R.id.ll_wechat_friend).performClick();
        ChatScreen.idle();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(image.isShowing());

        // A second turn fills positions 2 and 3, and the card for answer 3 must differ from the
        // first card.
        ChatScreen.ask(activity, "2+3等于多少");
        ChatScreen.waitForAnswer(activity, 4);
        assertFalse(first.sameAs(shareImage(activity, 3)));
    }

    /** Shares the chat's first turn as a link, as the share sheet does; returns the share id. */
    private String shareLink(ChatActivity activity) throws Exception {
        // Creates a URL share of the first question and answer by their message ids, and returns
        // the shareId from the reply.
        ChatAdapter2 adapter = activity.chatLogic.listHelper.adapter;
        return screen.post("ump/share/create", "{\"chatSessionId\":\"" + activity.session.getChatSessionId()
                + "\",\"messageIds\":[" + adapter.getItem(0).getMessageId() + "," + adapter.getItem(1).getMessageId()
                + "],\"shareType\":\"URL\"}").getJSONObject("data").getString("shareId");
    }

    @Test
    public void aSharedSessionLinkAddsTheSharedTurnsAsANewSession() throws Exception {
        ChatActivity activity = screen.answered("6*7等于多少");
        String shareId = shareLink(activity);

        // As the system delivers the link: the manifest routes it to the running (singleTask) chat screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrolix://share?sid=" + shareId));
        // Resolving through the package manager checks that the manifest sends this link to
        // ChatActivity.
        assertEquals(ChatActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // newIntent delivers the link to the already running chat screen.
        screen.controller.newIntent(link);
        // The view model's result holds the id of the session that the shared turns were copied
        // into.
        ChatScreen.waitFor(() -> activity.shareToSessionViewModel.getResult().getValue() != null);
        String copy = activity.shareToSessionViewModel.getResult().getValue().getData().getChatSessionId();
        activity.drawerLogic.drawerLayout.openDrawer(GravityCompat.START, false);
        ChatScreen.waitFor(() -> activity.drawerLogic.menuAdapter.getItems().stream()
                .anyMatch(item -> item.getChatMenuItem() != null && copy.equals(item.getChatMenuItem().getChatSessionId())));
        // On the server, the copied session holds the shared question and answer.
        String detail = screen.post("dispatch/chat/query_session_detail", "{\"chatSessionId\":\"" + copy + "\"}").toString();
        assertTrue(detail, detail.contains("6*7等于多少") && detail.contains("42"));
    }

    @Test
    public void aSharedSessionLinkThatStartsTheAppOpensOnANewSessionAndAddsTheSharedOne() throws Exception {
        // The screen is destroyed after sharing, so the link that follows starts the app cold.
        String shareId = shareLink(screen.answered("6*7等于多少"));
        screen.controller.pause().stop().destroy();

        // The link's own launch only parks the id; the splash screen's startChat then opens the chat.
        org.robolectric.Robolectric.buildActivity(ChatActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ralrolix://chat?sid=" + shareId))).setup();
        // After the parked link, startChat opens the chat on a new session titled "新会话", and the
        // shared session is added to the drawer.
        ChatActivity activity = screen.open();
        ChatScreen.waitFor(() -> activity.shareToSessionViewModel.getResult().getValue() != null);
        String copy = activity.shareToSessionViewModel.getResult().getValue().getData().getChatSessionId();
        ChatScreen.waitFor(() -> activity.drawerLogic.menuAdapter.getItems().stream()
                .anyMatch(item -> item.getChatMenuItem() != null && copy.equals(item.getChatMenuItem().getChatSessionId())));
        assertEquals("新会话", activity.session.getTitle());
    }
}
