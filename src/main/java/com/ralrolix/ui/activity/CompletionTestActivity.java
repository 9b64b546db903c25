/*
 * Test screen that renders Markdown into TextViews with Markwon, which onCreate builds once with a
 * table theme and a hook that schedules async drawables after each text set. Two producers write
 * into topBuffer and render it through setHtml. startTyping replays a fixed Markdown string one
 * more character every 100 ms. The start button opens a stream from SseClient whose text results
 * replace the buffer. Every subscription goes into disposables, which onDestroy clears, and gson
 * must be assigned in onCreate before any stream event arrives.
 */
package com.ralrolix.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrolix.R;
import com.ralrolix.model.StreamResponse;
import com.ralrolix.sse.SseClient;
import com.google.gson.Gson;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.AsyncDrawableScheduler;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CompletionTestActivity extends AppCompatActivity {

    /**
     * Scrollable views; the top one receives every render in this class, and setHtml hides it
     * while its text is empty.
     */
    public TextView topText, bottomText;
    /**
     * Working text for each view; each render clears topBuffer and refills it with the full
     * current text rather than appending to it.
     */
    public SpannableStringBuilder topBuffer, bottomBuffer;
    /**
     * Sample completion payload; onCreate reads choices[0].message.content from it.
     */
    public final String responseJson = "{\"choices\":[{\"finish_reason\":\"stop\",\"index\":0,\"logprobs\":null,\"message\":{\"content\":\"以下是一个基本的运动计划表格模板，你可以根据自己的需求和时间进行调整。这个计划包括有氧运动、力量训练和柔韧性训练，适合大多数人保持健康和提高体能。\\n\\n| 星期 | 运动类型       | 具体内容                                      | 时长  | 备注                  |\\n|------|----------------|-----------------------------------------------|-------|-----------------------|\\n| 周一 | 有氧运动       | 跑步、骑自行车或游泳                          | 30-45分钟 | 保持中等强度          |\\n| 周二 | 力量训练       | 全身力量训练（深蹲、俯卧撑、哑铃等）          | 30分钟 | 每个动作3组，每组12次 |\\n| 周三 | 柔韧性训练     | 瑜伽或拉伸                                    | 20-30分钟 | 重点拉伸大肌群        |\\n| 周四 | 有氧运动       | 快走、跳绳或跳舞                              | 30-45分钟 | 保持中等强度          |\\n| 周五 | 力量训练       | 上半身力量训练（卧推、引体向上、哑铃等）      | 30分钟 | 每个动作3组，每组12次 |\\n| 周六 | 有氧运动       | 跑步、骑自行车或游泳                          | 30-45分钟 | 保持中等强度          |\\n| 周日 | 休息或轻松活动 | 散步、轻松骑行或休闲活动                      | 30分钟 | 保持轻松状态          |\\n\\n### 注意事项：\\n1. **热身和冷身**：每次运动前后进行5-10分钟的热身和冷身，如动态拉伸和静态拉伸。\\n2. **强度控制**：根据个人体能调整运动强度，避免过度疲劳。\\n3. **饮食和休息**：保持均衡饮食和充足睡眠，有助于恢复和提高运动效果。\\n4. **逐步增加**：如果感觉轻松，可以逐步增加运动时间和强度。\\n\\n你可以根据自己的具体情况进行调整，确保运动计划适合你的身体状况和目标。如果有任何健康问题或特殊情况，建议咨询专业教练或医生。\",\"role\":\"assistant\"}}],\"created\":1740473025,\"id\":\"02174047300979765ccdfb1aa4d756c762a23f609eb7d365194dd\",\"model\":\"deepseek-v3-241226\",\"object\":\"chat.completion\",\"usage\":{\"completion_tokens\":426,\"prompt_tokens\":295,\"total_tokens\":721,\"prompt_tokens_details\":{\"cached_tokens\":0},\"completion_tokens_details\":{\"reasoning_tokens\":0}}}";
    /**
     * Text that startTyping reveals; onCreate replaces this initial value before typing starts.
     */
    public String markdownContent = "# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).# Hello, Markwon!\nThis is a **Markdown** text with *italic*, `code`, and [link](https://example.com).";
    public final SpannableStringBuilder contentBuffer = new SpannableStringBuilder();
    /**
     * Holds the typing and stream subscriptions so that onDestroy can dispose all of them
     * together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Configured once in onCreate; setHtml calls it, so it must exist before the first tick or
     * stream event.
     */
    public Markwon markwon;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completion);
        topText = findViewById(R.id.top);
        bottomText = findViewById(R.id.bottom);
        // ScrollingMovementMethod lets each view scroll its own text as the text grows past the
        // view's height.
        topText.setMovementMethod(new ScrollingMovementMethod());
        bottomText.setMovementMethod(new android.text.method.ScrollingMovementMethod());

        // Client captured by both button listeners below.
        SseClient sseClient = SseClient.getInstance();

        topBuffer = new SpannableStringBuilder();
        bottomBuffer = new SpannableStringBuilder();
        // topBuffer starts with the layout's text, which the first tick or stream event discards
        // because both clear the buffer first.
        topBuffer.append(topText.getText().toString());
        bottomBuffer.append(bottomText.getText().toString());

        // Assigned here, before any click can happen, because the stream subscriber below parses
        // each event with it.
        gson = new Gson();
        // Header row is light gray, then body rows alternate white and light gray, with black
        // borders of width 2 and cell padding 16.
        TableTheme theme = new TableTheme.Builder()
                .tableBorderWidth(2)
                .tableBorderColor(Color.BLACK) // 表格边框颜色
                .tableCellPadding(16)  // 单元格内边距
                .tableHeaderRowBackgroundColor(Color.LTGRAY)  // 表头背景色
                .tableEvenRowBackgroundColor(Color.WHITE)  // 偶数行背景色
                .tableOddRowBackgroundColor(Color.LTGRAY)  // 奇数行背景色
                .build();
        markwon = Markwon.builder(this)
                .usePlugin(TablePlugin.create(theme))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void afterSetText(@NonNull TextView textView) {
                        // Runs after each setText that Markwon performs on a view, so drawables in
                        // the new text are scheduled on that view.
                        AsyncDrawableScheduler.schedule(textView);
                    }
                })
                .build();
        // Renders empty Markdown into the bottom view, leaving it blank.
        markwon.setMarkdown(bottomText,"");

        Button cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the client's closed(); the Rx subscription itself is only disposed in
                // onDestroy.
                sseClient.closed();
            }
        });

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click opens a new stream with a fresh id and cancels the earlier one.
                String requestId = UUID.randomUUID().toString();
                // The stream is subscribed on the io scheduler and observed on the main thread,
                // because the subscriber touches views.
                Disposable disposable = sseClient.connect(requestId,"写各种语言写一个Hello Word",0,false,false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {
                            // Each event string is parsed as one StreamResponse; only events whose
                            // task reports text success change the top text, and the rest are only
                            // logged.
                            StreamResponse streamResponse = gson.fromJson(s, StreamResponse.class);
                            if (streamResponse.getTask().isTextSuccess()){
                                topBuffer.clear();
                                // Because the buffer is replaced rather than appended to, the view
                                // shows just the latest successful event's content.
                                topBuffer.append(streamResponse.getResult().getContent());
                                setHtml(topText, topBuffer);
                            }
                            Log.e("ralrolix_",streamResponse.toString());
                        },throwable -> {
                            Log.e("ralrolix_","异常啊"+throwable);
                        },() -> {
                            Log.e("ralrolix_","完成");
                        });

                // Kept so that onDestroy disposes it.
                disposables.add(disposable);
            }
        });

        // Any failure in this block, such as malformed JSON or a missing field, is swallowed, and
        // then startTyping never runs.
        try {
            JSONObject jsonObject = new JSONObject(responseJson);
            JSONObject choice = jsonObject.getJSONArray("choices").getJSONObject(0);
            // optJSONObject returns null when message is absent, and the getString call on the
            // next line then throws into the catch below.
            JSONObject content = choice.optJSONObject("message");
            markdownContent = content.getString("content");
            Log.e("ralrolix_","content = " + markdownContent);
            // The typed text is this literal table; the extracted content is only logged.
            markdownContent = """
            | Header 1 | Header 2 | Header 3 |
            |----------|----------|----------|
            | Cell 1   | Cell 2   | Cell 3   |
            | Cell 4   | Cell 5   | Cell 6   |
            | Cell 7   | Cell 8   | Cell 9   |
            """;
            startTyping();
        }catch (Throwable ignore){}
    }

    public Gson gson;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // clear disposes every subscription added so far, so no tick or stream event from them
        // touches the views after destruction.
        disposables.clear();
    }

    /**
     * Reveals markdownContent as growing prefixes: tick i renders the first i+1 characters. For a
     * 5-character string, ticks 0 to 4 show 1 to 5 characters, and the text is complete after
     * about 500 ms. An empty string means take(0), which completes without rendering anything.
     */
    public final void startTyping() {
        // interval ticks on RxJava's computation scheduler, which is why observeOn moves each tick
        // to the main thread before views are touched.
        Disposable disposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .take(markdownContent.length()) // 控制输出的字符数
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        index -> {
                            StringBuilder builder = new StringBuilder();
                            // append(CharSequence, start, end) copies the characters in [0,
                            // index+1); the last tick, index length-1, copies the whole string.
                            builder.append(markdownContent, 0, index.intValue() + 1);
                            topBuffer.clear();
                            topBuffer.append(builder.toString());
                            setHtml(topText, topBuffer);
                        },
                        (e) ->{
                            Log.e("ralrolix_", "发生异常：" + e.getMessage());
                        },
                        () ->{
                        }
                );
        disposables.add(disposable);
    }

    /**
     * Empty or null content hides the view instead of rendering it, and a null view is skipped.
     * The view becomes visible again as soon as non-empty text arrives.
     */
    private void setHtml(TextView textView, CharSequence content) {
        if (textView != null) {
            if (TextUtils.isEmpty(content)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                // toMarkdown parses the text into a Spanned, and setParsedMarkdown sets it on the
                // view and runs plugin hooks such as afterSetText.
                markwon.setParsedMarkdown(textView, markwon.toMarkdown(content.toString()));
            }
        }
    }
}
