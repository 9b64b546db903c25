/*
 * Drives the knowledge-base screens (import, search, cited references and file preview) under
 * Robolectric against a TestBackend that setUp starts fresh for each test and tearDown stops. Most
 * tests seed items through post, then build an activity. They wait with waitFor for the
 * asynchronous list load to reach an expected size, and act by clicking views or calling the
 * adapter's click listener. Each test then checks the next started Intent, the adapter contents or
 * the server's own item count from serverCount. Loads and uploads run after setup returns, so
 * checks on loaded data sit behind a waitFor and not directly after the action.
 */
package com.ralrolix.ui.activity;

import static com.ralrolix.TestBackend.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.TestBackend;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.net.HttpApiService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The knowledge-base screens as the app starts them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeBaseTest {
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        // A new backend per test keeps items posted by one test out of the list sizes and counts
        // another test expects.
        backend = new TestBackend("knowledge-test");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no server outlives its test.
        backend.stop();
    }

    /**
     * Passes straight through to the backend, so seeding calls read as a relative endpoint path
     * plus a JSON body, and the reply comes back as a JSONObject.
     */
    private JSONObject post(String path, String json) throws Exception {
        return backend.post(path, json);
    }

    private int serverCount() throws Exception {
        // Asks the server how many items it stores by reading data.count, so a test can tell that
        // a delete or upload reached the backend and not only the adapter. A reply without data or
        // count throws JSONException and fails the test.
        return post("knowledge/userKnowledge/count", "{}").getJSONObject("data").getInt("count");
    }

    @Test
    public void typeTabsNarrowTheListAndAWebItemOpensWithItsTitle() throws Exception {
        // One web item is seeded, so the unfiltered list shows 1, the file tab 0 and the web tab 1
        // again.
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/file-guide\",\"title\":\"File guide\"}");
        KnowledgeImportActivity activity = Robolectric.buildActivity(KnowledgeImportActivity.class).setup().get();
        waitFor(() -> activity.knowledgeAdapter.getItemCount() == 1);

        // The only item is a web item, so the file tab must empty the list and show the empty
        // layout.
        activity.findViewById(R.id.tab_file).performClick();
        waitFor(() -> activity.knowledgeAdapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());

        activity.findViewById(R.id.tab_web).performClick();
        waitFor(() -> activity.knowledgeAdapter.getItemCount() == 1);
        // Calls the adapter's listener for position 0 directly, so no layout pass is needed. The
        // tapped web item must open WebViewActivity with its url and title as extras.
        activity.knowledgeAdapter.getOnItemClickListener().onClick(activity.knowledgeAdapter, activity.recyclerView, 0);
        // getNextStartedActivity removes the intent it returns, so a second call would yield the
        // next one or null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/file-guide", started.getStringExtra("url"));
        assertEquals("File guide", started.getStringExtra("title"));
    }

    @Test
    public void searchKeepsItsTextWhenTheTypeTabChanges() throws Exception {
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/a\",\"title\":\"Alpha\"}");
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/b\",\"title\":\"Beta\"}");
        KnowledgeSearchActivity activity = Robolectric.buildActivity(KnowledgeSearchActivity.class).setup().get();
        waitFor(() -> activity.adapter.getItemCount() == 2);

        // Lowercase beta is expected to match Beta, so the filter ignores case and the list drops
        // from 2 to 1.
        activity.searchInput.setText("beta");
        waitFor(() -> activity.adapter.getItemCount() == 1);
        // The tab change must keep the typed text. After currentType turns web, the reloaded list
        // still holds only Beta.
        activity.webTypeTab.performClick();
        waitFor(() -> "web".equals(activity.searchViewModel.currentType.getValue()));
        // Advances the main looper clock by one second, so tasks posted with a delay of up to that
        // long run before the final wait.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor(() -> activity.adapter.getItemCount() == 1);
        assertEquals("Beta", activity.adapter.getItem(0).getName());
    }

    @Test
    public void scrollingASearchLoadsItsNextPageStillFiltered() throws Exception {
        // Seeds 25 Alpha and 25 Beta items, 50 in all, interleaved so that a page which ignored
        // the search would mix both names.
        for (int i = 0; i < 25; i++) {
            post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/a" + i + "\",\"title\":\"Alpha " + i + "\"}");
            post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/b" + i + "\",\"title\":\"Beta " + i + "\"}");
        }
        KnowledgeSearchActivity activity = Robolectric.buildActivity(KnowledgeSearchActivity.class).setup().get();
        activity.searchInput.setText("alpha");
        // The first page is expected to hold 20 matching items, which leaves 5 Alphas for the next
        // page.
        waitFor(() -> activity.adapter.getItemCount() == 20
                && activity.adapter.getItems().stream().allMatch(item -> item.getName().startsWith("Alpha")));

        // Scrolls far past the end to trigger the next-page load. 20 plus the remaining 5 gives
        // the expected 25, and every name loaded must still start with Alpha.
        activity.resultList.scrollBy(0, 100000);
        waitFor(() -> activity.adapter.getItemCount() == 25);
        for (KnowledgeItem item : activity.adapter.getItems()) {
            assertTrue(item.getName(), item.getName().startsWith("Alpha"));
        }
    }

    @Test
    public void selectedItemsAreDeletedAfterConfirming() throws Exception {
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/a\",\"title\":\"Alpha\"}");
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/b\",\"title\":\"Beta\"}");
        KnowledgeImportActivity activity = Robolectric.buildActivity(KnowledgeImportActivity.class).setup().get();
        waitFor(() -> activity.knowledgeAdapter.getItemCount() == 2);

        // Turns selection mode on directly, so each listener call at positions 0 and 1 adds that
        // item to the selection.
        activity.setSelectionMode(true);
        for (int i = 0; i < 2; i++) {
            activity.knowledgeAdapter.getOnItemClickListener().onClick(activity.knowledgeAdapter, activity.recyclerView, i);
        }
        assertEquals(2, activity.getSelectedItems().size());
        // Delete only opens a confirmation dialog. Nothing is removed until tv_confirm in the
        // latest dialog is clicked.
        activity.findViewById(R.id.ll_delete).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(com.ralrolix.R.id.tv_confirm).performClick();
        waitFor(() -> activity.knowledgeAdapter.getItemCount() == 0);
        // The server count proves the delete reached the backend, not just the adapter.
        assertEquals(0, serverCount());
    }

    @Test
    public void aPickedLocalFileIsUploadedAndShownInTheUploadPanel() throws Exception {
        // Writes a real file in the app's cache directory so the import code can open the file Uri
        // built from it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "knowledge notes".getBytes(StandardCharsets.UTF_8));
        KnowledgeImportActivity activity = Robolectric.buildActivity(KnowledgeImportActivity.class).setup().get();

        Intent picked = new Intent().setData(Uri.fromFile(file));
        // Feeds the pick straight into onActivityResult with request code 200, as if the file
        // picker had returned this file.
        activity.onActivityResult(200, android.app.Activity.RESULT_OK, picked);
        // The null and empty checks cover the time before the view model posts its first list. The
        // wait ends once the first upload entry reaches PROCESSING.
        waitFor(() -> {
            java.util.List<KnowledgeItem> uploading = activity.viewModel.getUploadingFiles().getValue();
            return uploading != null && !uploading.isEmpty()
                    && uploading.get(0).getFileStatus() == KnowledgeItem.FileStatus.PROCESSING;
        });
        assertEquals(View.VISIBLE, activity.uploadPanel.getVisibility());
        // The server already stores the file here, which is why a newly built import screen lists
        // it below.
        assertEquals(1, serverCount());

        // A tap on the stored file outside selection mode leaves it unselected.
        KnowledgeImportActivity reopened = Robolectric.buildActivity(KnowledgeImportActivity.class).setup().get();
        waitFor(() -> reopened.knowledgeAdapter.getItemCount() == 1);
        // This tap comes before selection mode is switched on, so switching it on afterwards must
        // find nothing selected.
        reopened.knowledgeAdapter.getOnItemClickListener().onClick(reopened.knowledgeAdapter, reopened.recyclerView, 0);
        reopened.setSelectionMode(true);
        assertEquals(0, reopened.getSelectedItems().size());
    }
    @Test
    public void aFileSharedFromAnotherAppIsImportedThroughTheImportScreen() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.txt");
        Files.write(file.toPath(), "shared notes".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(KnowledgeSearchActivity.class).setup(); // the app is already open

        // ACTION_SEND carrying the file Uri in EXTRA_STREAM is the form a share from another app
        // delivers.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        ShareFileActivity share = Robolectric.buildActivity(ShareFileActivity.class, send).setup().get();
        // ShareFileActivity forwards to the import screen, and that forwarded intent is then used
        // to build the import screen.
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(KnowledgeImportActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(KnowledgeImportActivity.class, next).setup();
        // serverCount declares Exception, so the condition catches it and answers false. The wait
        // then retries until the import reaches the server.
        waitFor(() -> {
            try {
                return serverCount() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aCitedWebPageShowsWhetherItIsStoredAndIsAddedByItsButton() throws Exception {
        // Only the kept url is stored beforehand, so of the two references built below only the
        // first should match a stored item.
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/kept\",\"title\":\"Kept\"}");
        ArrayList<ReferenceData> references = new ArrayList<>();
        for (String name : new String[]{"kept", "new"}) {
            ReferenceData reference = new ReferenceData();
            reference.setUrl("https://example.com/" + name);
            reference.setTitle(name);
            references.add(reference);
        }
        // The references travel in order as the references extra, so index 0 is kept and index 1
        // is new.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferenceActivity.class).putExtra("references", references);
        ReferenceActivity activity = Robolectric.buildActivity(ReferenceActivity.class, intent).setup().get();
        // The match is filled in asynchronously. Once item 0 has a knowledge id, item 1 must still
        // have none.
        waitFor(() -> activity.adapter.getItem(0).getKnowledgeId() != null);
        assertEquals(null, activity.adapter.getItem(1).getKnowledgeId());

        RecyclerView list = activity.findViewById(com.ralrolix.R.id.recyclerView);
        // Waits until both rows are laid out, so the add button of row 1 can be clicked as a real
        // view.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(com.ralrolix.R.id.addBtn).performClick();
        // Adding gives the second reference its own knowledge id and raises the server count from
        // 1 to 2.
        waitFor(() -> activity.adapter.getItem(1).getKnowledgeId() != null);
        assertEquals(2, serverCount());
    }

    @Test
    public void weChatImportShowsItsGuideOnceThenNeedsTheApp() throws Exception {
        // Writes false under showedWeChatDialog so this run starts as if the guide had never been
        // shown.
        MmkvManager.getInstance().mmkv.encode("showedWeChatDialog", false);
        KnowledgeImportActivity activity = Robolectric.buildActivity(KnowledgeImportActivity.class).setup().get();

        activity.findViewById(R.id.ll_import_wechat).performClick();
        android.app.Dialog guide = ShadowDialog.getLatestDialog();
        // Confirming the guide moves on to WeChat. The Robolectric device has no WeChat app
        // installed, so the screen shows the toast instead.
        guide.findViewById(com.ralrolix.R.id.right_btn).performClick();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());

        // Clears recorded toasts, so the next assertion proves a second toast was shown and not
        // the first one read again.
        ShadowToast.reset();
        activity.findViewById(R.id.ll_import_wechat).performClick();
        // The latest dialog is still the same guide object, so the second tap opened no new guide
        // and went straight to the app check.
        assertSame(guide, ShadowDialog.getLatestDialog());
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingASelectionClearsItAndDeletesNothing() throws Exception {
        post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/a\",\"title\":\"Alpha\"}");
        KnowledgeImportActivity activity = Robolectric.buildActivity(KnowledgeImportActivity.class).setup().get();
        // Waits for a laid-out row, because here the edit icon and the row are clicked as views.
        waitFor(() -> activity.recyclerView.getChildCount() == 1);

        // The edit icon on a row enters selection mode, which shows the batch action bar.
        activity.recyclerView.getChildAt(0).findViewById(com.ralrolix.R.id.iv_edit).performClick();
        assertEquals(View.VISIBLE, activity.batchActionBar.getVisibility());
        // Runs 100 ms of main-thread tasks before the row tap, so work posted on entering
        // selection mode is done first.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        activity.recyclerView.getChildAt(0).performClick();
        assertEquals(1, activity.getSelectedItems().size());

        // Cancel must hide the bar and empty the selection without deleting anything, so the
        // server still holds its one item.
        activity.cancelText.performClick();
        assertEquals(View.GONE, activity.batchActionBar.getVisibility());
        assertEquals(0, activity.getSelectedItems().size());
        assertEquals(1, serverCount());
    }

    @Test
    public void aFileFoundBySearchIsDownloadedAndShownInThePreview() throws Exception {
        // Uploads through the API and blocks on blockingFirst, so the file is stored before the
        // search screen loads its list.
        HttpApiService.uploadFile2("report.md", new ByteArrayInputStream("# report".getBytes(StandardCharsets.UTF_8))).blockingFirst();
        KnowledgeSearchActivity activity = Robolectric.buildActivity(KnowledgeSearchActivity.class).setup().get();
        waitFor(() -> activity.resultList.getChildCount() == 1);

        // The tap downloads the file before opening the preview. peekNextStartedActivity polls
        // without removing the intent, leaving it for getNextStartedActivity.
        activity.resultList.getChildAt(0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("md", preview.getStringExtra("fileExt"));
        // The extras carry the extension md and the local path of the download, whose bytes must
        // equal the uploaded text.
        assertEquals("# report", new String(Files.readAllBytes(new File(preview.getStringExtra("filePath")).toPath()), StandardCharsets.UTF_8));
        PreviewActivity shown = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        // Runs pending main-thread work so the preview has shown its content before the container
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.container.getVisibility() == View.VISIBLE);
    }
}
