/*
 * Robolectric tests for the QR scan view component, mounted in a PandoraEntry activity with an
 * event handler that records each emitted event name and detail. They cover a detection passed in
 * through the native listener, the rules for the scan interval, and the error events raised when
 * starting without camera permission or without a camera.
 */
package uts.sdk.modules.geekseekQrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uts.UTSJSONObject;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QrscanTest {
    /**
     * Parallel lists: entry i of events and entry i of details belong to the same emitted event.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> details = new ArrayList<>();

    private GeekseekQrscanViewComponent mount() {
        Activity activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        GeekseekQrscanViewComponent component = new GeekseekQrscanViewComponent(
                new UniSDKInstance(activity), new AbsVContainer<>(), new AbsComponentData<>());
        // The handler is a Kotlin function, so it returns Unit.INSTANCE; entries are recorded in
        // emission order.
        component.setEventHandler((name, detail) -> { events.add(name); details.add(detail); return Unit.INSTANCE; });
        // mount() builds the component's view, which becomes the activity's content.
        activity.setContentView(component.mount());
        return component;
    }

    @Test
    public void detectionIsEmittedAndReadOnce() {
        GeekseekQrscanViewComponent component = mount();
        component.getNativeListener().onDetect("hello");
        assertEquals("detect", events.get(0));
        assertEquals("hello", ((UTSJSONObject) details.get(0)).get("text"));
        // The detected text can be taken only once; a second read returns an empty string.
        assertEquals("hello", IndexKt.consumeLastDetectedTextByJs());
        assertEquals("", IndexKt.consumeLastDetectedTextByJs());
    }

    @Test
    public void scanIntervalIsRaisedToTheFloor() {
        GeekseekQrscanViewComponent component = mount();
        component.componentSetScanInterval(100);
        // 100 is raised to the floor of 300, while 0 is not clamped the same way and resolves to
        // 900.
        assertEquals(300, component.resolveScanInterval());
        component.componentSetScanInterval(0);
        assertEquals(900, component.resolveScanInterval());
    }

    @Test
    public void activatingWithoutCameraPermissionReportsDenied() {
        GeekseekQrscanViewComponent component = mount();
        // Camera permission was never granted; idling the main looper lets the posted error event
        // run.
        component.componentSetActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", events.get(0));
        assertEquals("CAMERA_PERMISSION_DENIED", ((UTSJSONObject) details.get(0)).get("code"));
    }

    @Test
    public void activatingWithoutACameraReportsScanFailed() {
        // Granting CAMERA gets past the permission check, so the failure must come from opening
        // the camera.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GeekseekQrscanViewComponent component = mount();
        component.start();
        // Polls up to 600 rounds, each advancing the main looper 50 ms and sleeping 20 ms of real
        // time so background camera work can report back.
        for (int i = 0; i < 600 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals("error", events.get(0));
        assertEquals("SCAN_FAILED", ((UTSJSONObject) details.get(0)).get("code"));
        // CameraX is configured (the app's own QR screen declares it), but no camera answers here.
        assertFalse(((String) ((UTSJSONObject) details.get(0)).get("message")).isEmpty());
    }
}
