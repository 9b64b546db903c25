/*
 * Checks that a permission request, made in a bare Robolectric application with no activity,
 * answers through the callback with ok false and a fixed unsupported message.
 */
package uts.sdk.modules.geekseekPermission;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionTest {
    @Test
    public void requestPermissionAnswersUnsupported() {
        List<Object> results = new ArrayList<>();
        // The result is read right after the call, so it must reach the callback synchronously.
        IndexKt.requestPermissionByJs(new UTSJSONObject(), new UTSCallback(args -> results.add(args[0])));
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(false, result.get("ok"));
        assertEquals("geekseek-permission.requestPermission is not supported in current runtime", result.get("errorMessage"));
    }
}
