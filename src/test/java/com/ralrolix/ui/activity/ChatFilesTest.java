/*
 * Tests chat attachments on ChatActivity against a fresh TestBackend user for each test. Input
 * reaches the screen the way the app receives it: through onActivityResult, through onNewIntent
 * with WXEntryActivity's reply, through the tools popup, or through clicks on file rows. Results
 * are checked in the file adapter, in started intents and toasts, and in the server's session
 * detail. Uploads and downloads run on real threads, so waitFor pumps the main looper until each
 * expected state appears. Several tests first upload a file through HttpApiService.uploadFile2 so
 * that the server holds a knowledge id to attach or cite.
 */
package com.ralrolix.ui.activity;

import static com.ralrolix.TestBackend.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.TestBackend;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ChatFileItem;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.adapter.ChatFileAdapter;
import com.ralrolix.utils.SchemeHelper;
import com.ralrolix.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Files in a chat, from the chat screen as the app opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server and login token.
     */
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        SchemeHelper.pendingUri = null; // left by a share in another test
        backend = new TestBackend("chat-files-test");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private JSONObject post(String path, String json) throws Exception {
        return backend.post(path, json);
    }

    private ChatActivity openChat() {
        // An explicit ACTION_MAIN intent, so the screen opens as a direct launch; setup() runs it
        // to resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).setAction(Intent.ACTION_MAIN);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    @Test
    public void pickedLocalFilesUploadBecomeReadyOneIsRemovedAndTheOtherIsSentWithTheQuestion() throws Exception {
        // Both files live in the app's cache dir, so Uri.fromFile gives file URIs the screen can
        // read.
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
        Files.write(plan.toPath(), "the plan is to ship on friday".getBytes(StandardCharsets.UTF_8));
        File draft = new File(RuntimeEnvironment.getApplication().getCacheDir(), "draft.txt");
        Files.write(draft.toPath(), "an old draft".getBytes(StandardCharsets.UTF_8));
        ChatActivity chat = openChat();

        // A ClipData with two items, the shape a multi-select picker returns, with request code
        // 200.
        ClipData picked = ClipData.newRawUri("files", Uri.fromFile(plan));
        picked.addItem(new ClipData.Item(Uri.fromFile(draft)));
        Intent result = new Intent();
        result.setClipData(picked);
        chat.onActivityResult(200, Activity.RESULT_OK, result); // the system picker's reply
        ChatFileAdapter files = chat.chatLogic.fileAdapter;
        // NORMAL on both items marks their uploads as finished.
        waitFor(() -> files.getItemCount() == 2
                && files.getItems().stream().allMatch(f -> f.getFileStatus() == KnowledgeItem.FileStatus.NORMAL));
        // The ids are read by position; the test relies on plan staying at 0 and draft at 1.
        String planId = files.getItem(0).getChatFileId();
        String draftId = files.getItem(1).getChatFileId();

        RecyclerView row = chat.chatLogic.inputView.findViewById(R.id.recyclerView);
        // Waiting for two bound rows ensures the cancel button exists before it is clicked.
        waitFor(() -> row.getChildCount() == 2);
        row.getChildAt(1).findViewById(R.id.item_file_btn_cancel_upload).performClick();
        // The removal shows in the adapter at once, with no looper pass.
        assertEquals(1, files.getItemCount());

        ((EditText) chat.findViewById(R.id.chatInputEditText)).setText("what is the plan?");
        chat.findViewById(R.id.sendLayout).performClick();
        String sessionId = chat.session.getChatSessionId();
        // Polls the server's session detail until plan's id appears. A failed call counts as "not
        // yet" and does not fail the test.
        waitFor(() -> {
            try {
                String detail = post("dispatch/chat/query_session_detail", "{\"chatSessionId\":\"" + sessionId + "\"}").toString();
                return detail.contains(planId);
            } catch (Exception e) {
                return false;
            }
        });
        String detail = post("dispatch/chat/query_session_detail", "{\"chatSessionId\":\"" + sessionId + "\"}").toString();
        // Checked once plan's id is present, so the removed draft cannot still be on its way.
        assertFalse(detail.contains(draftId));
    }

    /** Opens the input's tools menu and taps its entry at index (0 knowledge base, 1 WeChat, 2 local). */
    private static void tool(ChatActivity chat, int index) throws InterruptedException {
        chat.findViewById(R.id.toolsLayout).performClick();
        // The popup comes from the shadow application's latest popup window, so it must be the one
        // toolsLayout just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView menu = findRecycler(popup.getContentView());
        BaseQuickAdapter adapter = (BaseQuickAdapter) menu.getAdapter();
        // Calls the menu adapter's item listener directly with the index, with no touch or layout
        // involved.
        adapter.getOnItemClickListener().onClick(adapter, menu, index);
    }

    /**
     * A depth-first search that returns the first RecyclerView found, or null. A null result makes
     * tool fail at getAdapter.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aKnowledgeFilePickedInTheSelectScreenJoinsTheInput() throws Exception {
        // Uploads through the app's own client and waits for the reply. Its "data" field is the
        // knowledge id, and the select screen should list exactly this one file.
        String knowledgeId = new JSONObject(HttpApiService.uploadFile2("guide.txt",
                new ByteArrayInputStream("a guide".getBytes(StandardCharsets.UTF_8))).blockingFirst())
                .getString("data");
        ChatActivity chat = openChat();

        tool(chat, 0);
        // Removes the started request from the shadow; 1000 is the request code the chat uses for
        // this screen.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        // The select screen is built from the very intent the chat started, so it gets the chat's
        // extras.
        KnowledgeSelectActivity select = Robolectric.buildActivity(KnowledgeSelectActivity.class, request.intent).setup().get();
        waitFor(() -> select.adapter.getItemCount() == 1);
        select.adapter.getOnItemClickListener().onClick(select.adapter, select.resultList, 0);
        // The counter text after one pick.
        assertEquals("1/10", select.countText.getText().toString());
        select.confirmButton.performClick();

        // Delivers the select screen's result code and intent back to the chat, matched by the
        // original request intent, as the system would.
        shadowOf(chat).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ChatFileItem item = chat.chatLogic.fileAdapter.getItem(0);
        assertEquals("guide.txt", item.getName());
        assertEquals(knowledgeId, item.getKnowledgeId());
    }

    @Test
    public void weChatFilesNeedTheAppAndItsReplyFillsTheFreeSlots() throws Exception {
        ChatActivity chat = openChat();

        tool(chat, 1);
        // Tool 1 shows a guide dialog. Its right button leads to the asserted toast, because
        // WeChat is not installed under Robolectric.
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.right_btn).performClick();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());

        JSONArray picked = new JSONArray();
        // Twelve picks, two more than the ten slots the next asserts allow.
        for (int i = 0; i < 12; i++) {
            picked.put(new JSONObject().put("id", "wx" + i).put("name", "file" + i + ".pdf"));
        }
        chat.onNewIntent(weChatReply(new JSONObject().put("where", "wxFile").put("sessionid", "another-session")
                .put("files", picked).toString()));
        // A reply whose sessionid names another session is ignored.
        assertEquals(0, chat.chatLogic.fileAdapter.getItemCount());

        chat.onNewIntent(weChatReply(new JSONObject().put("where", "wxFile").put("sessionid", chat.session.getChatSessionId())
                .put("files", picked).toString()));
        // With all ten slots free, only the first ten picks are added, in order, so wx0 comes
        // first.
        assertEquals(10, chat.chatLogic.fileAdapter.getItemCount());
        assertEquals("wx0", chat.chatLogic.fileAdapter.getItem(0).getChatFileId());

        // With every slot taken, the local-file entry is refused with the asserted toast.
        tool(chat, 2);
        assertEquals("文件数量已达上限", ShadowToast.getTextOfLatestToast());
    }

    /** What WXEntryActivity hands the chat screen when the mini program returns. */
    private static Intent weChatReply(String extMsg) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = extMsg;
        // The intent comes from a real WXEntryActivity fed the response, so onNewIntent receives
        // what the app itself builds.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        Intent reply = shadowOf(entry).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), reply.getComponent().getClassName());
        return reply;
    }

    @Test
    public void anAttachedKnowledgeFileIsDownloadedThenOpenedInThePreviewAndLaterOpensFromItsLocalCopy() throws Exception {
        String knowledgeId = new JSONObject(HttpApiService.uploadFile2("manual.txt",
                new ByteArrayInputStream("the manual".getBytes(StandardCharsets.UTF_8))).blockingFirst())
                .getString("data");
        ChatActivity chat = openChat();
        KnowledgeItem picked = new KnowledgeItem("manual.txt", "file");
        picked.setId(knowledgeId);
        ArrayList<KnowledgeItem> selected = new ArrayList<>(List.of(picked));
        // Attaches the knowledge file the way the select screen answers: request code 1000 with
        // the items under "result_selected_items".
        chat.onActivityResult(1000, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("result_selected_items", selected));

        RecyclerView row = chat.chatLogic.inputView.findViewById(R.id.recyclerView);
        waitFor(() -> row.getChildCount() == 1);
        // The first click has no local copy yet, so the preview starts only after a download. peek
        // waits without consuming, and get then takes the intent.
        row.getChildAt(0).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The extension comes from the name, and the file at filePath holds the downloaded bytes.
        assertEquals("txt", preview.getStringExtra("fileExt"));
        assertEquals("the manual", new String(Files.readAllBytes(new File(preview.getStringExtra("filePath")).toPath()), StandardCharsets.UTF_8));
        // Drives the preview through its whole lifecycle, down to destroy.
        Robolectric.buildActivity(PreviewActivity.class, preview).setup().pause().stop().destroy();

        backend.server.stop(); // the local copy needs no server
        row.getChildAt(0).performClick();
        // No waitFor here: opening from the local copy must start the preview within the click
        // itself.
        assertEquals(PreviewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileCitedByAnAnswerIsDownloadedAndShownInThePreview() throws Exception {
        String knowledgeId = new JSONObject(HttpApiService.uploadFile2("cited.txt",
                new ByteArrayInputStream("cited text".getBytes(StandardCharsets.UTF_8))).blockingFirst())
                .getString("data");
        KnowledgeReference cited = new KnowledgeReference();
        cited.setId(knowledgeId);
        cited.setName("cited.txt");
        cited.setType("file");
        // The list and the detail are static inputs, set before the activity is built.
        ChatKnowledgeListActivity.knowledgeList = new ArrayList<>(List.of(cited));
        ChatKnowledgeListActivity.chatDetail = new ChatDataDetail();
        ChatKnowledgeListActivity list = Robolectric.buildActivity(ChatKnowledgeListActivity.class).setup().get();

        // Clicking the cited item downloads it and then starts the preview with the file path.
        list.knowledgeAdapter.getOnItemClickListener().onClick(list.knowledgeAdapter, list.findViewById(R.id.recyclerView), 0);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("cited text", new String(Files.readAllBytes(new File(preview.getStringExtra("filePath")).toPath()), StandardCharsets.UTF_8));
    }
}
