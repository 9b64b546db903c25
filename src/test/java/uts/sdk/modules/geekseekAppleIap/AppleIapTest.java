/*
 * Checks that purchaseByJs, on this runtime, answers once through its callback with ok false, the
 * PLUGIN_NOT_SUPPORTED_IN_CURRENT_PLATFORM code and its message.
 */
package uts.sdk.modules.geekseekAppleIap;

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
public class AppleIapTest {
    @Test
    public void purchaseAnswersUnsupportedThroughTheJsCallback() {
        List<Object> results = new ArrayList<>();
        IndexKt.purchaseByJs(new UTSJSONObject(), new UTSCallback(args -> results.add(args[0])));
        // No looper is idled before this check, so the single answer must have been delivered
        // synchronously.
        assertEquals(1, results.size());
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(false, result.get("ok"));
        assertEquals("PLUGIN_NOT_SUPPORTED_IN_CURRENT_PLATFORM", result.get("errorCode"));
        assertEquals("geekseek-apple-iap.purchase is not supported in current runtime", result.get("errorMessage"));
    }
}
