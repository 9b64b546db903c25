/*
 * Robolectric tests for the realtime record module, with the microphone shadowed by a generated
 * sine tone. Start streams events to a callback on the recording thread; the tests gather them
 * under a lock and poll for a named event. They check the started format, chunk contents, level
 * range, stop result and the conflict raised by a second start. Each test ends by stopping request
 * r1 and waiting for the session to be released.
 */
package uts.sdk.modules.geekseekRealtimeRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSError;
import io.dcloud.uts.UTSJSONObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealtimeRecordTest {
    /**
     * Filled from the recording thread and read from the test thread, so every access locks on the
     * list.
     */
    private final List<RealtimeRecordEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.buildActivity(PandoraEntry.class).setup();
        // The microphone: a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 16000 samples/s, mono, 2 bytes each, audio arrives at 32 bytes per ms, so
                    // sleeping size/32 ms paces reads in real time; 3200 bytes take 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignored) { }
                // i restarts at 0 on each read, so every buffer begins at phase zero; amplitude
                // 8000 is about 0.244 of the 16-bit range, with an RMS of about 0.173.
                for (int i = 0; i < size / 2; i++) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                    // Little-endian: low byte first, then high byte.
                    data[offset + i * 2] = (byte) sample;
                    data[offset + i * 2 + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Stops r1 even when the test already did, so no session outlives the test.
        IndexKt.stopRealtimeRecordByJs(stopOptions("r1"));
        // The session is free once its ended event went out on the recording thread.
        for (int i = 0; i < 200 && !IndexKt.getCurrentRequestId().isEmpty(); i++) Thread.sleep(10);
        // Clearing the source returns the shadow to its default for later tests.
        ShadowAudioRecord.clearSource();
    }

    private UTSCallback collector() {
        return new UTSCallback(args -> {
            synchronized (events) {
                events.add((RealtimeRecordEvent) args[0]);
            }
            return null;
        });
    }

    /**
     * Scans for the first event with the given name every 10 ms for up to 5 s, holding the lock
     * only while scanning so the recording thread can add events between scans.
     */
    private RealtimeRecordEvent awaitEvent(String name) throws Exception {
        for (int i = 0; i < 500; i++) {
            synchronized (events) {
                for (RealtimeRecordEvent event : events) {
                    if (event.getEvent().equals(name)) return event;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + name + " event");
        // Unreachable, as fail() throws.
        return null;
    }

    private static RealtimeRecordStartInputJSONObject startOptions(String requestId) {
        RealtimeRecordStartInputJSONObject options = new RealtimeRecordStartInputJSONObject();
        options.setRequestId(requestId);
        return options;
    }

    private static RealtimeRecordStopOptionsJSONObject stopOptions(String requestId) {
        RealtimeRecordStopOptionsJSONObject options = new RealtimeRecordStopOptionsJSONObject();
        options.setRequestId(requestId);
        return options;
    }

    @Test
    public void streamsPcmChunksAndLevelsUntilStopped() throws Exception {
        assertTrue(IndexKt.supportsRealtimeLevelMeterByJs());
        RealtimeRecordStarted started = IndexKt.startRealtimeRecordByJs(startOptions("r1"), collector());
        assertEquals(16000, started.getSampleRate());
        assertEquals(1, started.getChannelCount());
        assertEquals("pcm16le", started.getEncoding());

        UTSJSONObject chunk = awaitEvent("chunk").getData();
        // The first chunk carries seq 1.
        assertEquals(1, chunk.get("seq"));
        byte[] pcm = Base64.decode((String) chunk.get("base64"), Base64.NO_WRAP);
        // The size field equals the decoded byte count, and an even count means whole 16-bit
        // samples.
        assertEquals(pcm.length, ((Number) chunk.get("size")).intValue());
        assertEquals(0, pcm.length % 2);
        double level = ((Number) awaitEvent("level").getData().get("level")).doubleValue();
        // The accepted 0.1 to 0.3 window holds both the tone's peak (about 0.244) and its RMS
        // (about 0.173) as fractions of full scale.
        assertTrue(level > 0.1 && level < 0.3);

        UTSJSONObject stopped = IndexKt.stopRealtimeRecordByJs(stopOptions("r1"));
        assertEquals(true, stopped.get("success"));
        // A stop by request id reports success at once, and the ended event that follows carries
        // reason stopped.
        assertEquals("stopped", awaitEvent("ended").getData().get("reason"));
    }

    @Test
    public void secondStartWhileRecordingIsAConflict() throws Exception {
        IndexKt.startRealtimeRecordByJs(startOptions("r1"), collector());
        try {
            // r1 is still recording, so a start under another id throws a UTSError with message
            // RECORDING_CONFLICT.
            IndexKt.startRealtimeRecordByJs(startOptions("r2"), collector());
            fail("second start accepted");
        } catch (Exception error) {
            assertTrue(error instanceof UTSError);
            assertEquals("RECORDING_CONFLICT", error.getMessage());
        }
        // A chunk arriving afterwards shows the first session kept streaming.
        awaitEvent("chunk");
    }
}
