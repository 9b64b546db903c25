/*
 * Robolectric tests for the share module and its content provider. shareFileByJs is checked for
 * its result when the share target app is absent and for a configuration error on an empty appId.
 * The provider tests register a cache file with WXShareContentProvider and read its name, size,
 * type and bytes back through the ContentResolver.
 */
package uts.sdk.modules.geekseekShare;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
        // Writes one byte so that a real, non-empty file sits at the shared path.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(1); }
        UTSJSONObject options = new UTSJSONObject();
        options.set("filePath", file.getPath());
        // With the host activity set up and the file present, the call returns ok false and
        // PLUGIN_NATIVE_CALL_FAILED, with a message saying the target app is unavailable.
        UTSJSONObject result = IndexKt.shareFileByJs(options);
        assertEquals(false, result.get("ok"));
        assertEquals("PLUGIN_NATIVE_CALL_FAILED", result.get("errorCode"));
        assertEquals("wechat is unavailable in current runtime, please verify custom base sdk integration and app install state", result.get("errorMessage"));
    }

    @Test
    public void emptyAppIdIsAConfigError() {
        // There is no host activity and appId is empty; the options also carry no filePath, yet
        // the expected code is PLUGIN_CONFIG_MISSING.
        UTSAndroid.setHostActivity(null);
        UTSJSONObject options = new UTSJSONObject();
        options.set("appId", "");
        assertEquals("PLUGIN_CONFIG_MISSING", IndexKt.shareFileByJs(options).get("errorCode"));
    }

    private static Uri registerFile(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(content.getBytes(StandardCharsets.UTF_8)); }
        // Returns the URI the share provider serves for that path.
        return WXShareContentProvider.registerShareUri(RuntimeEnvironment.getApplication(), file.getPath(), "", "");
    }

    @Test
    public void providerReportsNameAndSizeOfTheSharedFile() throws Exception {
        Uri uri = registerFile("minutes.txt", "twelve bytes");
        // URIs are issued under the provider's fixed authority.
        assertEquals("com.ralrolix.geekseek.share.provider", uri.getAuthority());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("minutes.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // "twelve bytes" is 12 bytes in UTF-8, which the SIZE column must report; the display
            // name is the file name.
            assertEquals(12, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The expected MIME type matches the .txt name.
        assertEquals("text/plain", resolver.getType(uri));
    }

    @Test
    public void providerStreamsTheSharedFile() throws Exception {
        Uri uri = registerFile("body.bin", "shared content");
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // The stream returns the file's bytes unchanged.
            assertEquals("shared content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
