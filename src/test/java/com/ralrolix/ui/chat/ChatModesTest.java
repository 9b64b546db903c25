/*
 * Covers the chat screen's failure paths, its knowledge, web search and deep-thinking toggles,
 * hold-to-talk voice input, the recommended question on an empty chat, and location for weather
 * questions. The helpers ended and answer read the adapter rows directly, and the waits use ended
 * so that earlier rows cannot satisfy them. The tests drive the app from outside: they point
 * "ralrolix.server" at a raw socket that drops the stream, grant or deny permissions on the shadow
 * application, hand a recognition result straight to VoiceEngine, and push a location into the
 * shadow of LocationUtils.locationManager.
 */
package com.ralrolix.ui.chat;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.ralrolix.R;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.KnowledgeImportActivity;
import com.ralrolix.ui.activity.SplashActivity;
import com.ralrolix.ui.adapter.ChatAdapter2;
import com.ralrolix.ui.utils.LocationUtils;
import com.ralrolix.voice.VoiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Errors, input modes, voice, preset questions and weather questions on the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatModesTest extends ChatScreenTest {
    /** The turn has ended with the answer at count - 1 in the given state. */
    private static boolean ended(ChatActivity activity, int count, String state) {
        ChatAdapter2 adapter = activity.chatLogic.listHelper.adapter;
        // All three conditions must hold together: state 1, exactly count rows, and the last row
        // carrying the given answer state; for example ended(activity, 4, "[ERROR]") turns true
        // only once the second turn's answer at position 3 has failed.
        return activity.chatLogic.chatState == 1 && adapter.getItemCount() == count && state.equals(adapter.getItem(count - 1).getAnswerState());
    }

    private static String answer(ChatActivity activity, int position) {
        // Works for both kinds of row: even positions return the question text and odd positions
        // the answer text.
        return activity.chatLogic.listHelper.adapter.getItem(position).getContent();
    }

    @Test
    public void aRefusedQuestionShowsTheServersMessageAndADroppedStreamTheBusyText() throws Exception {
        ChatActivity activity = screen.open();
        KnowledgeItem gone = new KnowledgeItem("gone.txt"); // picked from the knowledge base, deleted there since
        gone.setId("deleted-file");
        // The deleted item reaches the screen as a result with request code 1000 and the
        // "result_selected_items" list, the same path a returned picker result takes, so the next
        // question is sent with that file attached.
        activity.onActivityResult(1000, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("result_selected_items", new ArrayList<>(List.of(gone))));
        ChatScreen.ask(activity, "这个文件讲了什么");
        // The server refuses the question; its message appears both as a toast and as the text of
        // the answer row, which is marked "[ERROR]".
        ChatScreen.waitFor(() -> ended(activity, 2, "[ERROR]"));
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(ChatScreen.shown(activity, 1, R.id.common_markdown_view).contains("文件不存在"));

        // a server that opens the event stream and drops the connection
        try (ServerSocket drop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The thread serves one connection at a time: it reads the request once, up to 8192
            // bytes, sends only the headers of a chunked event stream, and closes the socket
            // without a chunk. When try-with-resources closes the ServerSocket, accept throws,
            // which ends the thread.
            new Thread(() -> {
                while (true) {
                    try (Socket s = drop.accept()) {
                        s.getInputStream().read(new byte[8192]);
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nTransfer-Encoding: chunked\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException closed) {
                        return;
                    }
                }
            }).start();
            System.setProperty("ralrolix.server", "http://127.0.0.1:" + drop.getLocalPort());
            ChatScreen.ask(activity, "1+2等于多少");
            // Four rows are expected: the failed first turn plus the second, whose answer at
            // position 3 must also end in "[ERROR]".
            ChatScreen.waitFor(() -> ended(activity, 4, "[ERROR]"));
        }
        // A stream that ends without any event shows the busy text rather than an empty answer.
        assertTrue(ChatScreen.shown(activity, 3, R.id.common_markdown_view).contains("服务器繁忙，请稍后再试"));
    }

    @Test
    public void theModeTogglesShapeTheAnswerAndAnEmptyKnowledgeBaseLeadsToImport() throws Exception {
        ChatActivity activity = screen.open();
        View knowledge = activity.findViewById(R.id.aiKnowledgeImageView);
        // With an empty knowledge base, tapping the toggle opens a dialog; confirming it starts
        // the import screen and leaves the toggle unselected.
        knowledge.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(KnowledgeImportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(knowledge.isSelected());

        // the first resume's count has landed (its reply clears every fetch still pending, so a later one would be dropped)
        ChatScreen.waitFor(() -> MmkvManager.getInstance().mmkv.decodeInt(MmkvManager.KNOWLEDGE_COUNT, -1) == 0);
        // A saved web page gives the knowledge base one entry, which the answer must then report
        // finding.
        screen.post("knowledge/userKnowledge/web/add", "{\"url\":\"https://example.com/plan\",\"title\":\"发布计划\",\"summary\":\"新版本定在周五发布\"}");
        screen.controller.pause().resume(); // the count is fetched again on resume
        ChatScreen.waitFor(() -> MmkvManager.getInstance().knowledgeStore.getCount() == 1);
        // With the count now 1 the toggle turns on; web search is toggled as well, and deep
        // thinking is turned off, which is why the reply has no thinking text.
        knowledge.performClick();
        activity.findViewById(R.id.aiNetSearchImageView).performClick();
        activity.findViewById(R.id.aiModelImageView).performClick(); // deep thinking off
        ChatScreen.ask(activity, "新版本什么时候发布");
        ChatScreen.waitForAnswer(activity, 2);
        ChatDataDetail reply = activity.chatLogic.listHelper.adapter.getItem(1);
        assertTrue(TextUtils.isEmpty(reply.getThinkingContent()));
        assertTrue(reply.getContent(), reply.getContent().contains("在你的知识库中找到") && reply.getContent().contains("相关网页"));
    }

    private static void touch(View view, int action) {
        // The event is built with down time and event time 0, the given action, x and y 1 and meta
        // state 0, and is dispatched directly; idling then runs whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        ChatScreen.idle();
    }

    @Test
    public void holdToTalkAsksForTheMicrophoneThenAsksWhatWasRecognised() throws Exception {
        ChatActivity activity = screen.open();
        // Switching to voice input makes voiceLayout the hold-to-talk target.
        activity.findViewById(R.id.voiceToggleLayout).performClick();
        View voice = activity.findViewById(R.id.voiceLayout);
        View recording = activity.findViewById(R.id.recordingGroup);
        touch(voice, MotionEvent.ACTION_DOWN);
        // Without the microphone permission a press shows no recording group; instead a dialog
        // appears whose right button leads to a permission request for RECORD_AUDIO alone.
        assertEquals(View.GONE, recording.getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        ChatScreen.idle();
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, a press shows the recording group and a release hides it
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        touch(voice, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, recording.getVisibility());
        touch(voice, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, recording.getVisibility());
        byte[] result = "{\"result\":[{\"text\":\"3*4等于多少\"}]}".getBytes(StandardCharsets.UTF_8);
        VoiceEngine.getInstance().onSpeechMessage(1204, result, result.length); // the recogniser's final result
        // The recognised text becomes the question at row 0 and is answered like a typed one.
        ChatScreen.waitForAnswer(activity, 2);
        assertEquals("3*4等于多少", answer(activity, 0));
        assertTrue(answer(activity, 1).contains("12"));
    }

    @Test
    public void anEmptyChatOffersARecommendedQuestionAndTappingItAsksIt() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup(); // a logged-in start fetches the recommended questions
        // The wait ends once the splash start has stored "questions", so the chat screen opened
        // next has a recommended question to offer.
        ChatScreen.waitFor(() -> MmkvManager.getInstance().getString("questions") != null);
        ChatActivity activity = screen.open();
        String offered = activity.chatLogic.listHelper.questionText.getText().toString();
        String recommended = screen.post("dispatch/chat/get_recommended_questions", "{}").getJSONArray("data").toString();
        // The offered text must be non-empty and appear as a quoted string in the server's
        // recommended list, so it is one of the server's questions, not merely a substring of one.
        assertTrue(offered, !offered.isEmpty() && recommended.contains("\"" + offered + "\""));

        // Tapping the empty view and then send asks exactly the offered text as the question at
        // row 0.
        activity.findViewById(R.id.empty_view).performClick();
        activity.findViewById(R.id.sendLayout).performClick();
        ChatScreen.waitForAnswer(activity, 2);
        assertEquals(offered, answer(activity, 0));
    }

    @Test
    public void aWeatherQuestionSendsTheLocationAndARefusalSendsWithoutOne() throws Exception {
        ChatActivity activity = screen.open();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ChatScreen.ask(activity, "今天天气怎么样");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both location permissions are reported denied, one result per requested permission; the
        // question is still sent, and the answer says that there is no location permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ChatScreen.waitForAnswer(activity, 2);
        assertTrue(answer(activity, 1), answer(activity, 1).contains("没有定位权限"));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ChatScreen.ask(activity, "明天天气如何");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        // With permissions granted, the location is pushed through the shadow of the manager that
        // LocationUtils holds; the second answer at row 3 must quote latitude 39.9 and longitude
        // 116.4.
        shadowOf(LocationUtils.locationManager).simulateLocation(here);
        ChatScreen.waitForAnswer(activity, 4);
        assertTrue(answer(activity, 3), answer(activity, 3).contains("纬度 39.9，经度 116.4"));
    }
}
