package uts.sdk.modules.geekseekWxchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WxchatTest {
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    private UTSJSONObject options(String deviceToken) {
        UTSJSONObject options = new UTSJSONObject();
        options.set("deviceCode", "dev-1");
        options.set("deviceToken", deviceToken);
        return options;
    }

    @Test
    public void chooseFileReportsWechatAbsent() {
        IndexKt.chooseWXChatFileByJs(options("token"), new UTSCallback(args -> results.add(args[0])));
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(false, result.get("ok"));
        assertEquals("PLUGIN_NATIVE_CALL_FAILED", result.get("errorCode"));
    }

    @Test
    public void missingDeviceTokenIsRefused() {
        IndexKt.chooseWXChatFileByJs(options(""), new UTSCallback(args -> results.add(args[0])));
        assertEquals("PLUGIN_INVALID_PARAMS", ((UTSJSONObject) results.get(0)).get("errorCode"));
    }

    @Test
    public void callbackBroadcastResolvesTheActiveSession() {
        assertTrue(IndexKt.registerWXChatCallbackReceiver("chat", "s1", result -> { results.add(result); return Unit.INSTANCE; }));
        WXChatCallbackBroadcast.sendSuccess(RuntimeEnvironment.getApplication(), "s0", "{\"files\":[]}");
        WXChatCallbackBroadcast.sendSuccess(RuntimeEnvironment.getApplication(), "s1",
                "{\"files\":[{\"fileId\":\"f1\",\"fileName\":\"a.pdf\",\"fileSize\":3,\"timestamp\":1}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(true, result.get("ok"));
        UTSJSONObject data = (UTSJSONObject) result.get("data");
        assertEquals("s1", data.get("sessionId"));
        UTSJSONObject file = (UTSJSONObject) ((UTSArray<?>) data.get("files")).get(0);
        assertEquals("a.pdf", file.get("name"));
        assertEquals(3, file.get("size"));
    }

    @Test
    public void wechatReplyReachesTheWaitingRequestThroughTheEntryActivity() {
        assertTrue(IndexKt.registerWXChatCallbackReceiver("chat", "s2", result -> { results.add(result); return Unit.INSTANCE; }));
        WXChatCoordinator.beginRequest("s2", "wx-app");
        // WeChat's reply as its app sends it: the response's bundle plus the message envelope.
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = 0;
        resp.extMsg = "{\"files\":[{\"fileId\":\"f2\",\"fileName\":\"b.doc\",\"fileSize\":5,\"timestamp\":2}]}";
        android.os.Bundle extras = new android.os.Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        Intent reply = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"));
        WXEntryProxyActivity entry = Robolectric.buildActivity(WXEntryProxyActivity.class, reply).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        UTSJSONObject result = (UTSJSONObject) results.get(0);
        assertEquals(true, result.get("ok"));
        UTSJSONObject data = (UTSJSONObject) result.get("data");
        assertEquals("s2", data.get("sessionId"));
        assertEquals("b.doc", ((UTSJSONObject) ((UTSArray<?>) data.get("files")).get(0)).get("name"));
        assertEquals("", WXChatCoordinator.currentSessionId());
    }
}
