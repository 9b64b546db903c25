/*
 * Demo screen that inflates a markdown layout and builds Markwon renderers with table support and
 * a theme that gives code a grey background with black text. It also wires a button that, on each
 * click, asks the WeChat SDK to launch a mini program in its release variant. The disposables
 * container is cleared in onDestroy.
 */
package com.ralrolix.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolix.R;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.movement.MovementMethodPlugin;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Text;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class TestMarkDownActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;

    public final CompositeDisposable disposables = new CompositeDisposable();

    public TestMarkDownActivity() {
        new SpannableStringBuilder();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown_demo);

        TextView textView = findViewById(R.id.message_text);

        // Default table theme, passed to the TablePlugin of the second builder.
        TableTheme tableTheme = new TableTheme.Builder().build();
        Markwon.builder(this)
                .usePlugin(TablePlugin.create(this))
                .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                .build();

        Markwon markwon = Markwon.builder(this).usePlugin(TablePlugin.create(tableTheme)).usePlugin(new AbstractMarkwonPlugin() {
            @Override
            public void configureTheme(MarkwonTheme.Builder builder) {
                // Code spans and blocks are drawn with a grey background and black text.
                builder.codeBackgroundColor(Color.GRAY).codeTextColor(getResources().getColor(R.color.black, null));
            }
        }).build();

        // Each click creates a new API object and sends a launch request that names the mini
        // program by its original id.
        findViewById(R.id.btn_launch_miniprogram).setOnClickListener(v -> {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            //小程序原始id
            req.userName = "YOUR_MINI_PROGRAM_ID";
            //正式版:MiniProgramType.RELEASE 测试版：MiniProgramType.TEST 体验版：MiniProgramType.PREVIEW
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            //向微信发送请求
            api.sendReq(req);
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Drops any subscriptions held in the container when the activity goes away.
        disposables.clear();
    }

    public static class PlainTextVisitor extends AbstractVisitor {

        @Override
        public final void visit(Text text) {

            String wholeText = text.getLiteral();
        }
    }
}
