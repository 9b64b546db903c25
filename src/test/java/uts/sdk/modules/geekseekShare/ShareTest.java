package uts.sdk.modules.geekseekShare;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareTest {
    @Test
    public void shareFileReportsWechatAbsent() throws Exception {
        Robolectric.buildActivity(PandoraEntry.class).setup().get();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(1); }
        UTSJSONObject options = new UTSJSONObject();
        options.set("filePath", file.getPath());
        UTSJSONObject result = IndexKt.shareFileByJs(options);
        assertEquals(false, result.get("ok"));
        assertEquals("PLUGIN_NATIVE_CALL_FAILED", result.get("errorCode"));
        assertEquals("wechat is unavailable in current runtime, please verify custom base sdk integration and app install state", result.get("errorMessage"));
    }

    @Test
    public void emptyAppIdIsAConfigError() {
        UTSAndroid.setHostActivity(null);
        UTSJSONObject options = new UTSJSONObject();
        options.set("appId", "");
        assertEquals("PLUGIN_CONFIG_MISSING", IndexKt.shareFileByJs(options).get("errorCode"));
    }
}
