package uts.sdk.modules.ralrolixRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RalrolixRecordTest {
    private Application app;
    private PandoraEntry host;
    private ServiceController<AudioRecordService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // The microphone: a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignored) { }
                for (int i = 0; i < size / 2; i++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                    data[offset + i * 2] = (byte) sample;
                    data[offset + i * 2 + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        IndexKt.stopRecordByJs();
        IndexKt.setRecordDurationLimitMsByJs(0);
        IndexKt.setExternalRecordSessionActionCallbackByJs(null);
        IndexKt.endExternalRecordSessionByJs();
        IndexKt.setAppVisibleForFloatingOverlayByJs(true);
        IndexKt.consumeOpenMeetingRequestByJs();
        if (controller != null) controller.destroy();
        ShadowAudioRecord.clearSource();
    }

    private void grantRecordPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);
    }

    /** Hands the next service intent the module sent to the service, as the system would. */
    private AudioRecordService deliverServiceIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        if (controller == null) controller = Robolectric.buildService(AudioRecordService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    private static <T> UTSCallback into(List<T> sink) {
        return new UTSCallback(args -> {
            synchronized (sink) {
                @SuppressWarnings("unchecked") T value = (T) args[0];
                sink.add(value);
            }
            return null;
        });
    }

    private Notification notification() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private String notificationText(Notification notification, int id) {
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsPausesResumesAndReadsBackTheWavFile() throws Exception {
        grantRecordPermissions();
        assertTrue(IndexKt.initRecordByJs().getSuccess());
        List<RecordResult> permission = new ArrayList<>();
        IndexKt.requestRecordPermissionByJs(into(permission));
        assertTrue(permission.get(0).getSuccess());

        List<RecordResult> started = new ArrayList<>();
        IndexKt.startRecordByJs(into(started));
        String path = started.get(0).getFilePath();
        assertTrue(started.get(0).getSuccess());
        assertEquals(new File(app.getExternalFilesDir("ralrolix-record"), new File(path).getName()).getPath(), path);
        deliverServiceIntent();
        await(() -> new File(path).length() > 44);
        assertTrue(IndexKt.isRecordingByJs());

        assertTrue(IndexKt.pauseRecordByJs().getSuccess());
        assertTrue(IndexKt.isPausedByJs());
        assertFalse(IndexKt.isRecordingByJs());
        assertEquals(0, IndexKt.getAudioLevelByJs().intValue());
        assertTrue(IndexKt.resumeRecordByJs().getSuccess());
        await(() -> IndexKt.getAudioLevelByJs().doubleValue() > 0.1);

        RecordResult stopped = IndexKt.stopRecordByJs();
        assertTrue(stopped.getSuccess());
        assertEquals(path, stopped.getFilePath());
        assertFalse(IndexKt.isRecordingByJs());

        RecordFileInfo info = IndexKt.getRecordFileInfoByJs("");
        assertEquals("wav", info.getFormat());
        assertEquals(44, info.getHeaderBytes());
        long size = info.getFileSize().longValue();
        ReadRecordChunkResult header = IndexKt.readRecordChunkByJs("", 0, 44);
        ByteBuffer wav = ByteBuffer.wrap(Base64.decode(header.getBase64(), Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(16000, wav.getInt(24));
        assertEquals(size - 44, wav.getInt(40));
        ReadRecordChunkResult data = IndexKt.readRecordChunkByJs("", 44, 1 << 22);
        assertEquals(size - 44, data.getBytesRead().longValue());
        assertTrue(data.getEof());

        assertTrue(IndexKt.deleteRecordFileByJs("").getSuccess());
        assertFalse(new File(path).exists());
    }

    @Test
    public void refusedMicrophoneFailsTheStart() {
        List<RecordResult> started = new ArrayList<>();
        IndexKt.startRecordByJs(into(started));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertFalse(started.get(0).getSuccess());
        assertEquals("microphone permission denied", started.get(0).getMessage());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void durationLimitEndsTheRecording() throws Exception {
        grantRecordPermissions();
        IndexKt.setRecordDurationLimitMsByJs(100.7);
        List<RecordResult> started = new ArrayList<>();
        IndexKt.startRecordByJs(into(started));
        deliverServiceIntent();
        await(() -> !AudioRecordService.Companion.isServiceRecording());
        assertEquals(44 + 3200, new File(started.get(0).getFilePath()).length());
    }

    @Test
    public void aFailingChunkCallbackEndsTheRecordingWithACompleteWavFile() throws Exception {
        grantRecordPermissions();
        IndexKt.setAudioChunkCallbackByJs(new UTSCallback(args -> { throw new IllegalStateException("page gone"); }));
        List<RecordResult> started = new ArrayList<>();
        IndexKt.startRecordByJs(into(started));
        deliverServiceIntent();
        await(() -> !AudioRecordService.Companion.isServiceRecording());
        IndexKt.clearAudioChunkCallbackByJs();
        assertEquals("page gone", AudioRecordService.Companion.getLastErrorMsg());
        File file = new File(started.get(0).getFilePath());
        ByteBuffer wav = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(file.length() - 44, wav.getInt(40));
    }

    @Test
    public void timedRecordCompletesAtItsLimit() throws Exception {
        grantRecordPermissions();
        assertEquals(6 * 60 * 60 * 1000L, IndexKt.getTimedRecordMaxDurationMsByJs().longValue());
        List<RecordResult> invalid = new ArrayList<>();
        IndexKt.startTimedRecordByJs(0, into(invalid), into(new ArrayList<>()));
        assertEquals("invalid maxDurationMs", invalid.get(0).getMessage());

        List<RecordResult> started = new ArrayList<>();
        List<RecordCompletion> completed = new ArrayList<>();
        IndexKt.startTimedRecordByJs(400, into(started), into(completed));
        assertTrue(started.get(0).getSuccess());
        deliverServiceIntent();
        await(() -> !completed.isEmpty());
        RecordCompletion completion = completed.get(0);
        assertEquals("max_duration", completion.getReason());
        assertEquals(started.get(0).getFilePath(), completion.getFilePath());
        // The audio read up to the limit is all written, the read the stop came in included.
        assertEquals(400.0, completion.getDurationMs().doubleValue(), 0);
        await(() -> !AudioRecordService.Companion.isServiceRecording());
        assertEquals(44 + 400 * 32, new File(completion.getFilePath()).length());
    }

    @Test
    public void meetingStreamsChunksAndEndsOnStop() throws Exception {
        grantRecordPermissions();
        NewMeetingRecordStartInputJSONObject options = new NewMeetingRecordStartInputJSONObject();
        options.setRequestId("m1");
        options.setInitialElapsedMs(65000.9);
        List<NewMeetingRecordEvent> events = new ArrayList<>();
        NewMeetingRecordStarted started = IndexKt.startNewMeetingRecordByJs(options, into(events));
        assertEquals(16000, started.getSampleRate());
        assertEquals(1, started.getChannelCount());
        AudioRecordService service = deliverServiceIntent();
        await(() -> { synchronized (events) { return !events.isEmpty(); } });
        UTSJSONObject chunk = events.get(0).getPayload();
        assertEquals("chunk", events.get(0).getType());
        assertEquals(1, chunk.get("seq"));
        assertEquals(Base64.decode((String) chunk.get("base64"), Base64.NO_WRAP).length, chunk.get("size"));

        Notification notification = notification();
        assertEquals(R.layout.gshell_record_notification, notification.contentView.getLayoutId());
        assertTrue(notificationText(notification, R.id.gshell_record_notification_duration).startsWith("01:0"));
        controller.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("io.dcloud.PandoraEntry", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("notification", new JSONObject(IndexKt.consumeOpenMeetingRequestByJs()).getString("source"));
        assertEquals("", IndexKt.consumeOpenMeetingRequestByJs());

        NewMeetingRecordStopOptionsJSONObject stop = new NewMeetingRecordStopOptionsJSONObject();
        stop.setRequestId("m1");
        assertEquals(true, ((UTSJSONObject) IndexKt.stopNewMeetingRecordByJs(stop)).get("success"));
        List<NewMeetingRecordEvent> ended = new ArrayList<>();
        synchronized (events) {
            for (NewMeetingRecordEvent event : events) if (event.getType().equals("ended")) ended.add(event);
        }
        assertEquals(1, ended.size());
        assertEquals("stopped", ended.get(0).getPayload().get("reason"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void externalSessionShowsNotificationAndOverlay() throws Exception {
        List<String> actions = new ArrayList<>();
        IndexKt.setExternalRecordSessionActionCallbackByJs(into(actions));
        IndexKt.beginExternalRecordSessionByJs("realtime", System.currentTimeMillis() - 5000);
        AudioRecordService service = deliverServiceIntent();
        assertEquals("正在录音", notificationText(notification(), R.id.gshell_record_notification_status));
        IndexKt.updateExternalRecordSessionByJs(true, 0.5);
        assertEquals("录音已暂停", notificationText(notification(), R.id.gshell_record_notification_status));

        controller.withIntent(new Intent(app, AudioRecordService.class).setAction(AudioRecordService.ACTION_TOGGLE_PAUSE)).startCommand(0, 2);
        assertEquals(List.of("resume"), actions);

        ShadowSettings.setCanDrawOverlays(true);
        IndexKt.setAppVisibleForFloatingOverlayByJs(false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(overlay.getBackground() instanceof RecordFloatingBackground);
        overlay.performClick();
        assertEquals("floating", new JSONObject(IndexKt.consumeOpenMeetingRequestByJs()).getString("source"));
        IndexKt.setAppVisibleForFloatingOverlayByJs(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows.getViews().contains(overlay));

        IndexKt.endExternalRecordSessionByJs();
        deliverServiceIntent();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
