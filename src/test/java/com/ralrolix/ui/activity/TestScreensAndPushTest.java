/*
 * Opens several screens through the full Robolectric lifecycle and checks that none finishes at
 * once, and that a text share sent to TestSessionActivity is relayed to KnowledgeImportActivity.
 * It also taps start on the completion test screen and waits for the streamed answer. With privacy
 * already accepted, it checks that the splash screen starts the push services and that running
 * GtIntentService logs a client id. Each test creates its own TestBackend and stops it afterwards.
 */
package com.ralrolix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralrolix.TestBackend;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.service.GtIntentService;
import com.ralrolix.service.GtPushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;


/** The first commit's test screens open, and the push services run through the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensAndPushTest {
    private TestBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend("screens-test");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void testScreensOpen() {
        // setup() takes each screen through create, start and resume; the simple name labels the
        // assertion so a failure names the screen that finished itself.
        for (Class<? extends Activity> screen : List.of(TestMarkDownActivity.class, CompletionTestActivity.class,
                ChatActivity2.class, ListActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
        // Only the relay is checked for this screen, not whether it stays open: the share carries
        // a content URI as its stream extra, and the next activity started on the application must
        // be the import screen.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ralrolix.test/file.txt"));
        Robolectric.buildActivity(TestSessionActivity.class, share).setup();
        // getNextStartedActivity takes the oldest recorded start off the application's queue, so
        // this is the first activity started after the share.
        Intent relayed = shadowOf(app).getNextStartedActivity();
        assertEquals(KnowledgeImportActivity.class.getName(), relayed.getComponent().getClassName());
    }

    @Test
    public void completionTestScreenShowsTheStreamedAnswer() throws Exception {
        CompletionTestActivity activity = Robolectric.buildActivity(CompletionTestActivity.class).setup().get();
        // The screen's typing effect writes the same view: every text it is given is kept.
        List<String> shown = new ArrayList<>();
        activity.topText.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(android.text.Editable s) {
                shown.add(s.toString());
            }
        });
        // The recorded texts are polled until one both starts with the echoed question and ends
        // with the closing sentence, so a partial text from the typing effect does not satisfy the
        // wait.
        activity.findViewById(com.ralrolix.R.id.start).performClick();
        TestBackend.waitFor(() -> shown.stream().anyMatch(text ->
                text.startsWith("你的问题是「写各种语言写一个Hello Word」") && text.endsWith("附加文件后再提问。")));
    }

    @Test
    public void acceptedStartRunsThePushServices() {
        // Storing the accepted flag first lets the splash screen go past the consent dialog that a
        // first start shows.
        MmkvManager.getInstance().mmkv.encode("privacy", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Idling the main looper runs the tasks the splash screen has posted, so services started
        // from that posted work are recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> started = new ArrayList<>();
        Intent intentService = null;
        // getNextStartedService returns null once the queue is empty, so the loop drains every
        // recorded start and keeps the GtIntentService intent to replay below.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
            if (service.getComponent().getClassName().equals(GtIntentService.class.getName())) {
                intentService = service;
            }
        }
        assertTrue(started.contains(GtPushService.class.getName()));
        assertNotNull(intentService);

        // The service is built with the very intent the app sent and given a start command with
        // flags 0 and start id 1; success is judged by a log under the "app_gt" tag that begins
        // with "clientId = ".
        Robolectric.buildService(GtIntentService.class, intentService).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("app_gt").stream().anyMatch(log -> log.msg.startsWith("clientId = ")));
    }
}
