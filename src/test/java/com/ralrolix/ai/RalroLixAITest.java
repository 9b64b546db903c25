/*
 * Exercises RalroLixAI's chat stream against a MockWebServer. Each test queues one canned
 * response, asks through RalroLixAI.getInstance(), and checks the collected SseResponse list or
 * the recorded requests. The ask helper pumps the main looper until an answer of the expected end
 * type arrives. setUp sets ralrolix.server before any question is asked. tearDown closes the
 * instance returned by getInstance() before clearing the property and shutting the server down.
 */
package com.ralrolix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrolix.sse.SseResponse;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The chat stream as RalroLixAI runs it, against a local server that ralrolix.server points to.
 */
@RunWith(RobolectricTestRunner.class)
public class RalroLixAITest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        server.start();
        // server.url("/") is the mock server's base with a trailing slash; the request path
        // asserted later sits under it.
        System.setProperty("ralrolix.server", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        RalroLixAI.getInstance().close();
        System.clearProperty("ralrolix.server");
        server.shutdown();
    }

    /** Asks and collects answers on the main thread until one of the given end types arrives. */
    private List<SseResponse> ask(String endType) throws InterruptedException {
        List<SseResponse> answers = new ArrayList<>();
        RalroLixAI.getInstance().ask("{\"prompt\":\"hi\"}", answers::add);
        // Stops when the last answer's type equals endType, or after 500 rounds. A timeout returns
        // whatever arrived, so it shows up as a failed assertion, or as an index error on an empty
        // list.
        for (int i = 0; i < 500 && (answers.isEmpty() || !answers.get(answers.size() - 1).getType().equals(endType)); i++) {
            // idleFor moves the looper's clock forward 50 ms so delayed main-thread posts run too,
            // and the sleep gives the network thread real time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return answers;
    }

    @Test
    public void thinkingAndTextArriveApartThenDone() throws Exception {
        // Each event is a "data:" line followed by a blank line: two thinking chunks and one text
        // chunk for message 2, then the [DONE] marker.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "data: {\"type\":\"thinking\",\"content\":\"Let me \",\"messageId\":2,\"parentId\":1}\n\n"
                        + "data: {\"type\":\"thinking\",\"content\":\"think.\",\"messageId\":2,\"parentId\":1}\n\n"
                        + "data: {\"type\":\"text\",\"content\":\"Hello\",\"messageId\":2,\"parentId\":1}\n\n"
                        + "data: [DONE]\n\n"));
        List<SseResponse> answers = ask("[DONE]");

        // Joining the chunks by type shows they arrive as separate answers in order: "Let me " +
        // "think." gives "Let me think.".
        StringBuilder thinking = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (SseResponse r : answers) {
            if ("thinking".equals(r.getType())) thinking.append(r.getThinkingText());
            if ("text".equals(r.getType())) text.append(r.getAnswerText());
        }
        assertEquals("Let me think.", thinking.toString());
        assertEquals("Hello", text.toString());
        assertEquals("[DONE]", answers.get(answers.size() - 1).getType());
        assertEquals("/ralrolix/api/dispatch/chat/completion", server.takeRequest().getPath());
    }

    @Test
    public void aQuestionReleasedBeforeItsRequestStartsLeavesTheNextOneAnswered() throws Exception {
        // Only one response is queued, so a second request would find nothing to answer it.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "data: {\"type\":\"text\",\"content\":\"Hi\",\"messageId\":2,\"parentId\":1}\n\n"
                        + "data: [DONE]\n\n"));
        RalroLixAI.getInstance().ask("{\"prompt\":\"first\"}", answer -> { });
        // Releases the first question right after asking, before its request can go out; isIdle
        // must already be true.
        RalroLixAI.getInstance().release();
        assertTrue(RalroLixAI.getInstance().isIdle());

        List<SseResponse> answers = ask("[DONE]");
        assertEquals("[DONE]", answers.get(answers.size() - 1).getType());
        // A single recorded request shows that the released question never reached the server, and
        // the second one got the queued answer.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void serverErrorBeforeStreamCarriesItsCodeAndMessage() throws Exception {
        // A plain JSON body with an error code instead of an event stream. The stream must turn it
        // into an [ERROR] answer that carries code 4001 and the message.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":4001,\"msg\":\"not logged in\"}"));
        List<SseResponse> answers = ask("[ERROR]");

        SseResponse last = answers.get(answers.size() - 1);
        assertEquals("[ERROR]", last.getType());
        assertEquals(4001, last.getErrorCode());
        assertEquals("not logged in", last.getErrorMessage());
    }
}
