package uts.sdk.modules.geekseekUnimpHostAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
public class UnimpHostAdapterTest {
    @Test
    public void openUniMPFailsAsUnsupportedAndCloseIsNotOffered() {
        List<Object> results = new ArrayList<>();
        IndexKt.openUniMPByJs(new UTSJSONObject(), new UTSCallback(args -> results.add(args[0])));
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals("fail", result.get("type"));
        assertEquals(-1, result.get("result"));
        assertEquals("geekseek-unimp-host-adapter.openUniMP:fail unsupported", result.get("errMsg"));
        assertFalse(IndexKt.supportsCurrentCloseUniMPByJs());
    }
}
