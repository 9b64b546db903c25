/*
 * Turns a list of ChatDataDetail messages into three kinds of RecyclerView rows: a user row with a
 * horizontal strip of attached files (type 1), an answer row (type 2), and an answer row with a
 * collapsible reasoning section (type 3). On a full bind, an answer row is laid out from the
 * item's answer state. During streaming, string payloads drive partial refreshes instead. Both
 * paths call bindReferences and bindMarkdownContent. Answer markdown goes through two Markwon
 * instances built once in the constructor. Answer bodies reuse an append-capable adapter cached on
 * each item, plus a view cache pool that all rows share. Reference spans find their message by
 * walking up to the view that bindReferences tagged, so that tag must be set before a span is
 * clicked.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatBindCache;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.ChatFileItem;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.ChatKnowledgeListActivity;
import com.ralrolix.ui.activity.KnowledgeImportActivity;
import com.ralrolix.ui.activity.ReferenceActivity;
import com.ralrolix.ui.decoration.HorizontalSpaceItemDecoration;
import com.ralrolix.ui.span.ReferenceSpanGroup;
import com.ralrolix.ui.span.ReferenceSpanPlugin;
import com.ralrolix.ui.span.ReferenceSpanType;
import com.ralrolix.ui.widget.ReferenceBottomSheetDialog;
import com.ralrolix.utils.GrammarLocatorDef;
import com.ralrolix.utils.UIUtils;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.recycler.AppendMarkwonAdapter;
import io.noties.markwon.recycler.MarkdownLayout;
import io.noties.markwon.recycler.MarkdownViewCachePool;
import io.noties.markwon.recycler.MarkwonAdapter;
import io.noties.markwon.recycler.table.TableEntryPlugin;
import io.noties.markwon.syntax.Prism4jThemeDefault;
import io.noties.markwon.syntax.SyntaxHighlightPlugin;
import io.noties.prism4j.Prism4jFixScript;

import org.commonmark.node.FencedCodeBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-type adapter whose row layouts are registered by addItemType in the constructor. Each
 * item's view type is picked by the listener passed to onItemViewType at the end of the
 * constructor.
 */
public class ChatAdapter2 extends BaseMultiItemAdapter<ChatDataDetail> {
    /**
     * Used as the Context for Markwon, for file downloads, for toasts and for starting the
     * reference and knowledge screens. Rows therefore depend on this activity staying alive while
     * they are bound.
     */
    public final ChatActivity activity;

    /**
     * Renders the reasoning text of type 3 rows. It has core, table and reference-span support but
     * no images, HTML or syntax highlighting, and it redraws the whole text on every call.
     */
    public final Markwon thinkingMarkwon;
    /**
     * Renders answer bodies. bindMarkdownContent hands it to the cached AppendMarkwonAdapter when
     * the adapter's markdown is first set or reset.
     */
    public final Markwon contentMarkwon;
    /**
     * One pool shared by every answer row. bindMarkdownContent attaches it to a MarkdownLayout
     * only while that layout has no adapter yet, so block views can be reused across rows.
     */
    public final MarkdownViewCachePool markdownCachePool;

    public ChatAdapter2(ChatActivity activity) {
        super();
        this.activity = activity;

        // The reasoning tables are bordered with a narrow padding and only the header row tinted,
        // unlike the borderless, striped tables of the answer body below.
        TableTheme tableTheme = new TableTheme.Builder()
                .tableBorderWidth(2)
                .tableCellPadding(6)
                .tableHeaderRowBackgroundColor(Color.parseColor("#F6F7FA"))
                .build();
        // The plugin order is core, then reference spans, then tables. The reference plugin is a
        // fresh instance from createReferencePlugin, not shared with contentMarkwon.
        this.thinkingMarkwon = Markwon.builder(activity)
                .usePlugin(CorePlugin.create())
                .usePlugin(createReferencePlugin())
                .usePlugin(TablePlugin.create(tableTheme))
                .build();

        // Zero border width plus an odd-row background gives the answer tables a striped look
        // instead of grid lines.
        TableTheme theme = new TableTheme.Builder()
                .tableBorderWidth(0)
                .tableCellPadding(15)
                .tableOddRowBackgroundColor(Color.parseColor("#F6F7FA"))
                .tableHeaderRowBackgroundColor(Color.parseColor("#DEDEDE"))
                .build();
        // Answer bodies support images, tables rendered as their own entries, HTML, task lists,
        // reference spans and highlighted code. The third argument of
        // SyntaxHighlightPlugin.create, "java", is the language used for code blocks that declare
        // none.
        this.contentMarkwon = Markwon.builder(activity)
                .usePlugin(ImagesPlugin.create())
                .usePlugin(TableEntryPlugin.create(theme))
                .usePlugin(HtmlPlugin.create())
                .usePlugin(TaskListPlugin.create(activity))
                .usePlugin(createReferencePlugin())
                .usePlugin(SyntaxHighlightPlugin.create(new Prism4jFixScript(new GrammarLocatorDef()), Prism4jThemeDefault.create(0), "java"))
                .usePlugin(new AbstractMarkwonPlugin() {
                    // Registers CodeBlockNodeVisitor for FencedCodeBlock nodes. Because this
                    // plugin is added last, its visitor setup runs after the plugins listed before
                    // it.
                    @Override
                    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
                        builder.on(FencedCodeBlock.class, new CodeBlockNodeVisitor());
                    }
                })
                .build();
        // Created once per adapter, so every row's MarkdownLayout draws from the same cache of
        // markdown views.
        this.markdownCachePool = MarkdownLayout.createMarkdownViewCachePool(activity);

        // 文本与文件列表
        addItemType(1, new OnMultiItemAdapterListener<ChatDataDetail, RecyclerView.ViewHolder>() {
            @Override
            public QuickViewHolder onCreate(@NonNull Context context, ViewGroup parent, int viewType) {
                // Type 1 row. The file strip's layout manager, spacing and ChatFileAdapter are set
                // up once per holder here, so onBind only has to submit a new list.
                QuickViewHolder holder = new QuickViewHolder(R.layout.item_recycler_spider_content, parent);
                RecyclerView recyclerView = holder.getView(R.id.recycler_view_files);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);
                // The 8 dp gap is converted to pixels once per holder, from the creating context's
                // density.
                final int space = UIUtils.dp2px(context, 8.0F);
                recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(space));

                // Each holder owns its own file adapter. The click listener below reads the
                // current message from the strip's tag, not from a captured item, because the
                // holder is reused for other messages.
                ChatFileAdapter fileAdapter = new ChatFileAdapter(false);
                recyclerView.setAdapter(fileAdapter);
                // A click resolves the file to download. A knowledge id takes priority over the
                // chat file id, and the boolean tells downloadKnowledgeFile which id it got. For
                // example, an item with knowledgeId "k1" downloads "k1" as a knowledge file, while
                // an item with an empty knowledgeId downloads its chatFileId.
                fileAdapter.setOnItemClickListener(new OnItemClickListener<ChatFileItem>() {
                    @Override
                    public void onClick(@NonNull BaseQuickAdapter<ChatFileItem, ?> baseQuickAdapter, @NonNull View view, int i) {
                        ChatFileItem fileItem = baseQuickAdapter.getItem(i);
                        // onBind sets this tag only when the message has files. Until then the tag
                        // is not a ChatDataDetail and the click does nothing.
                        Object tag = recyclerView.getTag();
                        if (tag instanceof ChatDataDetail) {
                            ChatDataDetail detail = (ChatDataDetail) tag;
                            // Messages marked as created by a share get only a toast and no
                            // download.
                            boolean shareCreate = detail.isShareCreate();
                            if (shareCreate) {
                                activity.showToast("暂不支持查看分享人的文件详情");
                                return;
                            }
                            if (fileItem != null) {
                                Log.d("app_", "fileName = " + fileItem.getName() + " , " + fileItem.getId() + " ,  " + fileItem.getKnowledgeId());
                                boolean isKnowledgeFile = false;
                                String fileId;
                                // TextUtils.isEmpty already covers null, so an empty or missing
                                // knowledge id falls through to the chat file id.
                                if (fileItem.getKnowledgeId() != null && !TextUtils.isEmpty(fileItem.getKnowledgeId())) {
                                    isKnowledgeFile = true;
                                    fileId = fileItem.getKnowledgeId();
                                } else {
                                    fileId = fileItem.getChatFileId();
                                }
                                // fileId can still be null here if the item has neither id.
                                // Handling that is left to downloadKnowledgeFile.
                                activity.downloadKnowledgeFile(fileId, fileItem.getName(), isKnowledgeFile);
                            }
                        }
                    }
                });

                return holder;
            }

            @Override
            public void onBind(@NonNull RecyclerView.ViewHolder holder, int position, ChatDataDetail detail) {
                // A null item leaves the recycled views as they were.
                if (detail != null) {
                    QuickViewHolder qHolder = (QuickViewHolder) holder;
                    // The user's text is set as plain text. Unlike answer rows, it is not passed
                    // through Markwon.
                    qHolder.setText(R.id.common_markdown_view, detail.getContent());

                    // 分享勾选框
                    qHolder.getView(R.id.cb_choice_state).setVisibility(detail.isSharingStatus() ? View.VISIBLE : View.GONE);
                    // The selected state mirrors whether this message is ticked for sharing, and
                    // the box is shown only while sharing mode is on.
                    qHolder.getView(R.id.cb_choice_state).setSelected(detail.isShareChecked());

                    // With a null or empty list, the strip is hidden and its adapter keeps
                    // whatever list it held before. The tag is also left as it was.
                    List<ChatFileItem> fileList = detail.getFileList();
                    RecyclerView recyclerView = qHolder.getView(R.id.recycler_view_files);

                    // The strip is shown and refreshed only when there is at least one file.
                    if (fileList != null && !fileList.isEmpty()) {
                        recyclerView.setVisibility(View.VISIBLE);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter instanceof ChatFileAdapter) {
                            ((ChatFileAdapter) adapter).submitList(fileList);
                            // The tag is set after submitList so the click listener always finds
                            // the message whose files are now displayed.
                            recyclerView.setTag(detail);
                        }
                    } else {
                        // Hiding the strip is enough here. Its stale contents cannot be clicked
                        // while it is GONE.
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            }
        });

        //普通内容(Text)，不显示深度思考，仅显示联网/知识库
        addItemType(2, new OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder>() {

            // 局部刷新
            @Override
            public void onBind(@NonNull QuickViewHolder qHolder, int position, ChatDataDetail chatDetail, @NonNull List<?> payloads) {
                // An empty payload list means a full rebind, which rebuilds the row from the
                // answer state. Otherwise only the parts named by the payload strings are touched.
                if (payloads.isEmpty()) {
                    bindItem(qHolder, chatDetail);
                    return;
                }
                // Payloads are applied in order. A null payload stops the loop and skips any
                // payloads after it, and non-String payloads are ignored.
                if (chatDetail != null) {
                    for (Object payload : payloads) {
                        if (payload == null) {
                            return;
                        }

                        if (payload instanceof String) {
                            // "[DONE]" ends the stream. It shows the finish bar and the divider
                            // for non-last messages, and leaves the body as last rendered unless
                            // the answer is flagged sensitive.
                            if ("[DONE]".equals(payload)) {
                                qHolder.setGone(R.id.divider, !chatDetail.isLastMessage());
                                qHolder.setGone(R.id.ll_answer_loading, false);
                                qHolder.setGone(R.id.view_answer_loading, false);

                                // A status of exactly "sensitive" hides both reference indicators
                                // and replaces the body with a fixed refusal text.
                                if (chatDetail.getStatus() != null && !TextUtils.isEmpty(chatDetail.getStatus())
                                        && chatDetail.getStatus().equals("sensitive")) {
                                    //判断是否有敏感词
                                    qHolder.setGone(R.id.iv_reference_knowledge, true);
                                    qHolder.setGone(R.id.iv_reference_web, true);
                                    qHolder.setGone(R.id.common_markdown_view, false);

                                    // The markdown field is set before bindMarkdownContent because
                                    // that method renders getMarkdownContent(), not getContent().
                                    chatDetail.setMarkdownContent("抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                                    bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                                    // The content is overwritten too, because a later full bind in
                                    // the "[DONE]" state copies getContent() into the markdown
                                    // field. Without this, a rebind would bring back the original
                                    // answer.
                                    chatDetail.setContent("抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                                }
                            } else if ("[CANCEL]".equals(payload)) {
                                // The loading animation is swapped for the answer body. If nothing
                                // arrived before the user stopped, a fixed stopped-generation text
                                // is shown; otherwise the partial answer stays.
                                qHolder.setGone(R.id.animateLayout, true);
                                qHolder.setGone(R.id.lineLoading, false);
                                qHolder.setGone(R.id.common_markdown_view, false);
                                if (TextUtils.isEmpty(chatDetail.getContent())) {
                                    chatDetail.setMarkdownContent("已停止生成");
                                    bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                                } else {
                                    chatDetail.setMarkdownContent(chatDetail.getContent());
                                    bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                                }

                                qHolder.setGone(R.id.divider, !chatDetail.isLastMessage());
                                qHolder.setGone(R.id.ll_answer_loading, false);
                                qHolder.setGone(R.id.view_answer_loading, false);
                            } else if ("[ERROR]".equals(payload)) {
                                // On error, the item's error message replaces an empty body. A
                                // partial answer that already streamed in is kept instead of the
                                // error.
                                qHolder.setGone(R.id.animateLayout, true);
                                qHolder.setGone(R.id.lineLoading, false);
                                qHolder.setGone(R.id.common_markdown_view, false);
                                if (TextUtils.isEmpty(chatDetail.getContent())) {
                                    chatDetail.setMarkdownContent(chatDetail.getErrorMessage());
                                    bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                                } else {
                                    chatDetail.setMarkdownContent(chatDetail.getContent());
                                    bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                                }

                                qHolder.setGone(R.id.divider, !chatDetail.isLastMessage());
                                qHolder.setGone(R.id.ll_answer_loading, false);
                                qHolder.setGone(R.id.view_answer_loading, false);
                            } else if ("text".equals(payload)) {
                                // "text" is a streaming chunk. If bindMarkdownContent sees that
                                // the same cached adapter is already on the layout, it only
                                // appends. The finish bar is not touched, so it keeps whatever
                                // state it had.
                                qHolder.setGone(R.id.animateLayout, true);
                                qHolder.setGone(R.id.lineLoading, false);
                                qHolder.setGone(R.id.common_markdown_view, false);
                                chatDetail.setMarkdownContent(chatDetail.getContent());
                                bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                            } else if ("updateReferences".equals(payload)) {
                                // References can arrive mid-stream. Their indicators are redrawn
                                // and the loading animation is hidden, without touching the body.
                                bindReferences(qHolder, chatDetail);
                                qHolder.setGone(R.id.animateLayout, true);
                                qHolder.setGone(R.id.lineLoading, false);
                            } else if ("SharingStatus".equals(payload)) {
                                // 分享状态
                                qHolder.getView(R.id.cb_choice_state).setSelected(chatDetail.isShareChecked());
                                // While sharing mode is on, the tick box replaces the copy and
                                // share buttons. When it is off, the reverse applies.
                                qHolder.setGone(R.id.cb_choice_state, !chatDetail.isSharingStatus());
                                qHolder.setGone(R.id.iv_copy_answer, chatDetail.isSharingStatus());
                                qHolder.setGone(R.id.iv_share_answer, chatDetail.isSharingStatus());
                            }
                        }
                    }
                }
            }

            @Override
            public QuickViewHolder onCreate(@NonNull Context context, ViewGroup parent, int viewType) {
                // Type 2 row, an answer without a reasoning section.
                return new QuickViewHolder(R.layout.item_recycler_answer_content, parent);
            }

            @Override
            public void onBind(@NonNull QuickViewHolder holder, int position, ChatDataDetail detail) {
                bindItem(holder, detail);
            }

            // Full bind, used for new or recycled holders and for refreshes without payloads. The
            // answer state picks the layout: "[DONE]", "[CANCEL]" and "[ERROR]" count as finished,
            // "text" shows the body while unfinished, and any other value, including null, shows
            // only the loading animation.
            private void bindItem(QuickViewHolder holder, ChatDataDetail detail) {
                if (detail == null) {
                    return;
                }

                // References are bound first, which also tags the body view with this item so span
                // clicks can find it. The sensitive branch below may then hide the indicators
                // again.
                bindReferences(holder, detail);

                // 分享勾选框与复制、分享按钮
                holder.getView(R.id.cb_choice_state).setSelected(detail.isShareChecked());
                holder.setGone(R.id.cb_choice_state, !detail.isSharingStatus());
                holder.setGone(R.id.iv_copy_answer, detail.isSharingStatus());
                holder.setGone(R.id.iv_share_answer, detail.isSharingStatus());

                // Only the last message in the list has its divider hidden.
                holder.setGone(R.id.divider, !detail.isLastMessage());
                String answerState = detail.getAnswerState();

                boolean finished = false;

                // A finished answer re-renders its full content. If the row already shows this
                // item's cached adapter, bindMarkdownContent appends instead of re-parsing.
                if ("[DONE]".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);

                    detail.setMarkdownContent(detail.getContent());
                    bindMarkdownContent(ChatAdapter2.this, holder, detail);

                    if (detail.getStatus() != null && !TextUtils.isEmpty(detail.getStatus())
                            && detail.getStatus().equals("sensitive")) {
                        //判断是否有敏感词
                        holder.setGone(R.id.iv_reference_knowledge, true);
                        holder.setGone(R.id.iv_reference_web, true);
                    }
                    finished = true;
                } else if ("[CANCEL]".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    // Same empty-versus-partial rule as the "[CANCEL]" payload.
                    if (TextUtils.isEmpty(detail.getContent())) {
                        detail.setMarkdownContent("已停止生成");
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    } else {
                        detail.setMarkdownContent(detail.getContent());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    }
                    finished = true;
                } else if ("[ERROR]".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    if (TextUtils.isEmpty(detail.getContent())) {
                        detail.setMarkdownContent(detail.getErrorMessage());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    } else {
                        detail.setMarkdownContent(detail.getContent());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    }
                    finished = true;
                } else if ("text".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    detail.setMarkdownContent(detail.getContent());
                    bindMarkdownContent(ChatAdapter2.this, holder, detail);
                } else {
                    // Unknown or not-yet-started state: only the loading animation is visible, and
                    // the body and line loader are hidden.
                    holder.setGone(R.id.animateLayout, false);
                    holder.setGone(R.id.lineLoading, true);
                    holder.setGone(R.id.common_markdown_view, true);
                }

                // The two finish views are visible only in the three terminal states. For example,
                // a "text" state gives finished = false, which hides both.
                holder.setGone(R.id.ll_answer_loading, !finished);
                holder.setGone(R.id.view_answer_loading, !finished);

                // The feedback icon shows its selected drawable when the item is marked as having
                // feedback.
                ImageView ivReward = holder.getView(R.id.iv_reward_answer);
                if (detail.isFeedback()) {
                    ivReward.setImageResource(R.drawable.feedback_icon_selected);
                } else {
                    ivReward.setImageResource(R.drawable.feedback_icon);
                }
            }
        });
        //深度思考
        addItemType(3, new OnMultiItemAdapterListener<ChatDataDetail, QuickViewHolder>() {

            // 局部刷新
            @Override
            public void onBind(@NonNull QuickViewHolder qHolder, int position, ChatDataDetail chatDetail, @NonNull List<?> payloads) {
                // Same payload protocol as type 2, with extra handling for the reasoning block.
                // "[CANCEL]" and "[ERROR]" payloads share one branch here, and a "thinking"
                // payload streams reasoning text.
                if (payloads.isEmpty()) {
                    bindItem(qHolder, chatDetail);
                    return;
                }
                if (chatDetail != null) {
                    for (Object payload : payloads) {
                        if (payload == null) {
                            return;
                        }

                        // Unlike type 2, this checks the payload with equals without an instanceof
                        // test. Non-String payloads simply match no branch.
                        if ("[DONE]".equals(payload)) {
                            qHolder.setGone(R.id.divider, !chatDetail.isLastMessage());
                            qHolder.setGone(R.id.ll_answer_loading, false);
                            qHolder.setGone(R.id.view_answer_loading, false);
                            // The sensitive refusal also hides the whole reasoning frame, so none
                            // of the reasoning text stays visible.
                            if (chatDetail.getStatus() != null && !TextUtils.isEmpty(chatDetail.getStatus())
                                    && chatDetail.getStatus().equals("sensitive")) {
                                //判断是否有敏感词
                                qHolder.setGone(R.id.iv_reference_knowledge, true);
                                qHolder.setGone(R.id.iv_reference_web, true);
                                qHolder.setGone(R.id.fl_thinking, true);
                                qHolder.setGone(R.id.common_markdown_view, false);
                                chatDetail.setMarkdownContent("抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                                bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                                chatDetail.setContent("抱歉，我无法提供相关信息。如果您有其他的问题， 我会很乐意为你解答");
                            }
                        } else if ("[CANCEL]".equals(payload) || "[ERROR]".equals(payload)) {
                            // Shared stop and error handling. With no reasoning text, the
                            // reasoning frame is hidden and the error message is shown as the
                            // body. With reasoning text, the frame is marked as stopped and the
                            // body is hidden if no answer text arrived; the body's markdown is not
                            // re-rendered on this path.
                            qHolder.setGone(R.id.animateLayout, true);
                            qHolder.setGone(R.id.lineLoading, false);
                            qHolder.setGone(R.id.common_markdown_view, false);
                            // This decides between the two outcomes: without reasoning text, the
                            // error message becomes the body; otherwise the partial reasoning is
                            // kept under a stopped label.
                            if (TextUtils.isEmpty(chatDetail.getThinkingContent())) {
                                qHolder.setGone(R.id.fl_thinking, true);
                                qHolder.setGone(R.id.common_markdown_view, false);
                                chatDetail.setMarkdownContent(chatDetail.getErrorMessage());
                                bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                            } else {
                                // The answer body is shown only if some content streamed in before
                                // the stop.
                                qHolder.setGone(R.id.fl_thinking, false);
                                qHolder.setGone(R.id.common_markdown_view, TextUtils.isEmpty(chatDetail.getContent()));
                                qHolder.setText(R.id.tv_thinking_state, "已停止思考");
                                qHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                            }
                            qHolder.setGone(R.id.divider, !chatDetail.isLastMessage());
                            qHolder.setGone(R.id.ll_answer_loading, false);
                            qHolder.setGone(R.id.view_answer_loading, false);
                        } else if ("thinking".equals(payload)) {
                            // While reasoning streams, the answer body stays hidden, and the label
                            // and spinner icon mark reasoning as in progress.
                            qHolder.setGone(R.id.animateLayout, true);
                            qHolder.setGone(R.id.lineLoading, false);
                            qHolder.setGone(R.id.fl_thinking, false);
                            qHolder.setGone(R.id.common_markdown_view, true);
                            qHolder.setText(R.id.tv_thinking_state, "深度思考中...");
                            qHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_spinner);
                            // thinkingMarkwon is not append-capable, so the whole reasoning text
                            // so far is re-parsed for every chunk.
                            thinkingMarkwon.setMarkdown(qHolder.getView(R.id.tv_answer_thinking), chatDetail.getThinkingContent());
                        } else if ("text".equals(payload)) {
                            // Once answer text starts, reasoning is complete. The reasoning text
                            // is drawn one last time and the label switches to the elapsed-time
                            // form.
                            qHolder.setGone(R.id.animateLayout, true);
                            qHolder.setGone(R.id.lineLoading, false);
                            qHolder.setGone(R.id.common_markdown_view, false);
                            qHolder.setGone(R.id.fl_thinking, false);
                            thinkingMarkwon.setMarkdown(qHolder.getView(R.id.tv_answer_thinking), chatDetail.getThinkingContent());
                            chatDetail.setMarkdownContent(chatDetail.getContent());
                            bindMarkdownContent(ChatAdapter2.this, qHolder, chatDetail);
                            // The duration is spliced into the label. For example,
                            // getThinkingSeconds() of 12 gives the label ending in "12s)".
                            qHolder.setText(R.id.tv_thinking_state, "已深度思考(用时" + chatDetail.getThinkingSeconds() + "s)");
                            qHolder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                        } else if ("updateReferences".equals(payload)) {
                            // Same mid-stream reference update as type 2.
                            bindReferences(qHolder, chatDetail);
                            qHolder.setGone(R.id.animateLayout, true);
                            qHolder.setGone(R.id.lineLoading, false);
                        } else if ("SharingStatus".equals(payload)) {
                            // 分享状态
                            qHolder.getView(R.id.cb_choice_state).setSelected(chatDetail.isShareChecked());
                            qHolder.setGone(R.id.cb_choice_state, !chatDetail.isSharingStatus());
                            qHolder.setGone(R.id.iv_copy_answer, chatDetail.isSharingStatus());
                            qHolder.setGone(R.id.iv_share_answer, chatDetail.isSharingStatus());
                        }
                    }
                }
            }

            @Override
            public QuickViewHolder onCreate(@NonNull Context context, ViewGroup parent, int viewType) {
                // Type 3 row, an answer with a collapsible reasoning section above the body.
                return new QuickViewHolder(R.layout.item_recycler_answer_thinking_content, parent);
            }

            @Override
            public void onBind(@NonNull QuickViewHolder holder, int position, ChatDataDetail detail) {
                bindItem(holder, detail);
            }

            // Full bind for reasoning answers. It restores the expand state, re-attaches the
            // toggle listener, then lays out by answer state. "thinking" and "text" are unfinished
            // streaming states, and any unlisted state shows only the loading animation.
            private void bindItem(QuickViewHolder holder, ChatDataDetail detail) {
                if (detail == null) {
                    return;
                }

                bindReferences(holder, detail);

                // 分享勾选框与复制、分享按钮
                holder.getView(R.id.cb_choice_state).setSelected(detail.isShareChecked());
                holder.setGone(R.id.cb_choice_state, !detail.isSharingStatus());
                holder.setGone(R.id.iv_copy_answer, detail.isSharingStatus());
                holder.setGone(R.id.iv_share_answer, detail.isSharingStatus());

                holder.setGone(R.id.divider, !detail.isLastMessage());

                // The expand flag is kept on the item rather than the view, so a recycled holder
                // shows each message with its own state. An arrow rotation of 0 means open and 180
                // means closed.
                boolean isOpen = detail.isArrowExpand();
                ImageView ivArrow = holder.getView(R.id.iv_arrow);
                ivArrow.setTag(isOpen);
                // The rotation is set directly, without animation, so a rebind does not replay the
                // toggle animation.
                ivArrow.setRotation(isOpen ? 0 : 180);

                holder.setGone(R.id.divider, !detail.isLastMessage());
                String answerState = detail.getAnswerState();

                boolean finished = false;

                // 反馈图标
                ImageView ivReward = holder.getView(R.id.iv_reward_answer);
                if (detail.isFeedback()) {
                    ivReward.setImageResource(R.drawable.feedback_icon_selected);
                } else {
                    ivReward.setImageResource(R.drawable.feedback_icon);
                }

                TextView tvThinking = holder.getView(R.id.tv_answer_thinking);
                // Collapsed rows hide the reasoning text. The "[DONE]" branch below also hides it
                // when it is empty.
                holder.setGone(R.id.tv_answer_thinking, !isOpen);

                // 下拉框点击事件
                holder.getView(R.id.ll_thinking_title).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener captures this bind's item and views and is replaced on
                        // every bind. A click therefore toggles the flag of the message currently
                        // shown and animates the arrow over 200 ms.
                        boolean expand = !detail.isArrowExpand();
                        detail.setArrowExpand(expand);
                        tvThinking.setVisibility(expand ? View.VISIBLE : View.GONE);
                        ivArrow.setTag(expand);
                        if (expand) {
                            ivArrow.animate().rotation(0f).setDuration(200).start();
                        } else {
                            ivArrow.animate().rotation(180).setDuration(200).start();
                        }
                    }
                });

                // A finished reasoning answer shows both sections, unless the sensitive flag hides
                // the reasoning frame and reference indicators.
                if ("[DONE]".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    holder.setGone(R.id.fl_thinking, false);

                    // This branch renders getContent() as is, without the fixed refusal text. It
                    // relies on the "[DONE]" payload having already replaced the content during
                    // streaming.
                    if (detail.getStatus() != null && !TextUtils.isEmpty(detail.getStatus())
                            && detail.getStatus().equals("sensitive")) {
                        //判断是否有敏感词
                        holder.setGone(R.id.iv_reference_knowledge, true);
                        holder.setGone(R.id.iv_reference_web, true);
                        holder.setGone(R.id.fl_thinking, true);

                        detail.setMarkdownContent(detail.getContent());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    } else {
                        // The reasoning text is hidden when there is none or when the section is
                        // collapsed. For example, an expanded row with empty reasoning still hides
                        // it.
                        holder.setGone(R.id.tv_answer_thinking, TextUtils.isEmpty(detail.getThinkingContent()) || !isOpen);
                        thinkingMarkwon.setMarkdown(holder.getView(R.id.tv_answer_thinking), detail.getThinkingContent());
                        detail.setMarkdownContent(detail.getContent());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                        holder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                        holder.setText(R.id.tv_thinking_state, "已深度思考(用时" + detail.getThinkingSeconds() + "s)");
                    }
                    finished = true;
                } else if ("[CANCEL]".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    // Full-bind version of the stop handling. With no reasoning text, the error
                    // message becomes the body. Otherwise both the reasoning and the partial
                    // answer are re-rendered, and the body is hidden if the answer is empty.
                    if (TextUtils.isEmpty(detail.getThinkingContent())) {
                        holder.setGone(R.id.fl_thinking, true);
                        holder.setGone(R.id.common_markdown_view, false);
                        detail.setMarkdownContent(detail.getErrorMessage());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    } else {
                        holder.setGone(R.id.fl_thinking, false);
                        holder.setText(R.id.tv_thinking_state, "已停止思考");
                        holder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                        thinkingMarkwon.setMarkdown(holder.getView(R.id.tv_answer_thinking), detail.getThinkingContent());
                        detail.setMarkdownContent(detail.getContent());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                        holder.setGone(R.id.common_markdown_view, TextUtils.isEmpty(detail.getContent()));
                    }
                    finished = true;
                } else if ("[ERROR]".equals(answerState)) {
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    // Same logic as the "[CANCEL]" branch above, including the error message
                    // standing in for an empty body.
                    if (TextUtils.isEmpty(detail.getThinkingContent())) {
                        holder.setGone(R.id.fl_thinking, true);
                        holder.setGone(R.id.common_markdown_view, false);
                        detail.setMarkdownContent(detail.getErrorMessage());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    } else {
                        holder.setGone(R.id.fl_thinking, false);
                        holder.setGone(R.id.common_markdown_view, TextUtils.isEmpty(detail.getContent()));
                        holder.setText(R.id.tv_thinking_state, "已停止思考");
                        holder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                        thinkingMarkwon.setMarkdown(holder.getView(R.id.tv_answer_thinking), detail.getThinkingContent());
                        detail.setMarkdownContent(detail.getContent());
                        bindMarkdownContent(ChatAdapter2.this, holder, detail);
                        holder.setGone(R.id.common_markdown_view, TextUtils.isEmpty(detail.getContent()));
                    }
                    finished = true;
                } else if ("thinking".equals(answerState)) {
                    // Reasoning is still streaming: the reasoning frame is shown with the spinner,
                    // and the answer body stays hidden.
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.fl_thinking, false);
                    holder.setGone(R.id.common_markdown_view, true);

                    holder.setText(R.id.tv_thinking_state, "深度思考中...");
                    holder.setImageResource(R.id.iv_answer_state, R.drawable.icon_spinner);
                    thinkingMarkwon.setMarkdown(holder.getView(R.id.tv_answer_thinking), detail.getThinkingContent());
                } else if ("text".equals(answerState)) {
                    // Answer text is streaming after reasoning: both sections are shown, the
                    // elapsed-time label is set, and finished stays false.
                    holder.setGone(R.id.animateLayout, true);
                    holder.setGone(R.id.lineLoading, false);
                    holder.setGone(R.id.common_markdown_view, false);
                    holder.setGone(R.id.fl_thinking, false);

                    thinkingMarkwon.setMarkdown(holder.getView(R.id.tv_answer_thinking), detail.getThinkingContent());

                    detail.setMarkdownContent(detail.getContent());
                    bindMarkdownContent(ChatAdapter2.this, holder, detail);
                    holder.setText(R.id.tv_thinking_state, "已深度思考(用时" + detail.getThinkingSeconds() + "s)");
                    holder.setImageResource(R.id.iv_answer_state, R.drawable.icon_right);
                } else {
                    // Before any state, only the loading animation is shown, and both the
                    // reasoning frame and the body are hidden.
                    holder.setGone(R.id.animateLayout, false);
                    holder.setGone(R.id.lineLoading, true);
                    holder.setGone(R.id.common_markdown_view, true);
                    holder.setGone(R.id.fl_thinking, true);
                }

                // As in type 2, the finish views appear only for "[DONE]", "[CANCEL]" and
                // "[ERROR]".
                holder.setGone(R.id.ll_answer_loading, !finished);
                holder.setGone(R.id.view_answer_loading, !finished);
            }
        });

        // Tapping the web-reference indicator of any row type opens the reference list. Nothing
        // happens if the item has no references.
        addOnItemChildClickListener(R.id.iv_reference_web, new OnItemChildClickListener<ChatDataDetail>() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
                // The item is looked up by the clicked position, so a position that no longer maps
                // to an item returns quietly.
                ChatDataDetail item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                ArrayList<ReferenceData> references = item.getReferences();
                // The list travels to ReferenceActivity as an Intent extra under the key
                // "references".
                if (references != null && !references.isEmpty()) {
                    Intent intent = new Intent(activity, ReferenceActivity.class);
                    intent.putExtra("references", references);
                    activity.startActivity(intent);
                }
            }
        });
        // Tapping the knowledge indicator opens the matched knowledge list, or the knowledge
        // import screen when nothing was matched.
        addOnItemChildClickListener(R.id.iv_reference_knowledge, new OnItemChildClickListener<ChatDataDetail>() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<ChatDataDetail, ?> adapter, @NonNull View view, int position) {
                ChatDataDetail item = adapter.getItem(position);
                if (item == null) {
                    return;
                }
                // This is null or empty both when nothing matched and when the references have not
                // arrived yet. Both cases lead to the import screen.
                ArrayList<KnowledgeReference> references = item.getKnowledgeReferences();
                if (references != null && !references.isEmpty()) {
                    Context context = activity;
                    // The data is handed over through static fields rather than Intent extras.
                    // They must be assigned before startActivity, and they keep their values after
                    // the screen closes.
                    ChatKnowledgeListActivity.knowledgeList = references;
                    ChatKnowledgeListActivity.chatDetail = item;
                    context.startActivity(new Intent(context, ChatKnowledgeListActivity.class));
                } else {
                    // This branch is reached when the item has no knowledge references.
                    Context context = activity;
                    context.startActivity(new Intent(context, KnowledgeImportActivity.class));
                }
            }
        });
        // Registers the listener that maps each item to one of the view types 1, 2 or 3 added
        // above.
        onItemViewType(new ChatItemTypeListener(0));
    }

    /**
     * Builds a new plugin on every call, so the two Markwon instances get separate instances that
     * share this adapter's click handling. Each instance gets two span types, citation and
     * knowledge, each with its own pair of colours.
     */
    public final ReferenceSpanPlugin createReferencePlugin() {
        // A span click finds its message by walking up from the clicked text view. It does nothing
        // if no tagged ancestor is found, for example before bindReferences has run for that row.
        ReferenceSpanPlugin referenceSpanPlugin = new ReferenceSpanPlugin(new ReferenceSpanPlugin.OnSpanClickListener() {
            @Override
            public void onSpanClick(@NonNull View view, @NonNull ReferenceSpanGroup group) {
                // The item comes from the view tag that bindReferences set on the body view, or on
                // the reasoning view for type 3.
                ChatDataDetail detail = findChatDetail(view);
                if (detail == null) {
                    return;
                }
                Log.d("ChatAdapter", "onSpanClick: " + group.spans.size() + ", " + group.number);
                ReferenceBottomSheetDialog.show(activity, detail, group);
            }
        });
        // The numbers 3 and 2 are passed as given to ReferenceSpanType, alongside a translucent
        // and an opaque form of the same colour.
        ReferenceSpanType citationType = new ReferenceSpanType("citation", 3, Color.parseColor("#33FF9B58"), Color.parseColor("#FF9B58"));
        ArrayList<ReferenceSpanType> spanTypes = referenceSpanPlugin.spanTypes;
        spanTypes.add(citationType);
        spanTypes.add(new ReferenceSpanType("knowledge", 2, Color.parseColor("#334B6EFE"), Color.parseColor("#4B6EFE")));
        return referenceSpanPlugin;
    }

    // 沿父视图向上查找带有 ChatDataDetail 标签的视图，遇到 RecyclerView 停止
    public static ChatDataDetail findChatDetail(@NonNull View view) {
        // The check starts at the view itself, so a directly tagged view resolves without walking
        // up.
        Object tag = view.getTag();
        if (tag instanceof ChatDataDetail) {
            return (ChatDataDetail) tag;
        }
        // The recursion goes up one parent per call. It returns null when the parent is not a View
        // (the root) or is a RecyclerView, so it never crosses out of the row into another item.
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            if (!(parent instanceof RecyclerView)) {
                return findChatDetail((View) parent);
            }
        }
        return null;
    }

    /**
     * Shows the web and knowledge indicators that match the item's enabled search modes, then tags
     * the body view with the item for span clicks. The tag is set even when both indicators are
     * hidden.
     */
    public static void bindReferences(QuickViewHolder holder, ChatDataDetail detail) {
        if (detail == null) {
            return;
        }

        // 联网/知识库引用
        boolean hasWeb = detail.isSearchEnabled();
        boolean hasKnowledge = detail.isKnowledgeEnabled();
        boolean webSearched = detail.isWebSearched();
        int type = detail.getType();

        Log.d("ChatAdapter", "bindReference: " + hasWeb + ", " + hasKnowledge + ", " + type);

        // There are four cases. Web only shows the web indicator, knowledge only shows the
        // knowledge indicator, neither hides both, and both shows both. For example, hasWeb =
        // false and hasKnowledge = false skips the first two tests and lands in the hide-both
        // branch.
        if (hasWeb && !hasKnowledge) {
            // 开了联网
            bindWebReferences(holder, detail.getReferences(), webSearched);
            holder.setGone(R.id.iv_reference_knowledge, true);
        } else if (hasKnowledge && !hasWeb) {
            // 开了知识库
            bindKnowledgeReferences(holder, detail.getKnowledgeReferences());
            holder.setGone(R.id.iv_reference_web, true);
        } else if (!hasWeb) {
            // 都隐藏
            holder.setGone(R.id.iv_reference_web, true);
            // The final else is reached only when both modes are on.
            holder.setGone(R.id.iv_reference_knowledge, true);
        } else {
            // 都开了
            bindWebReferences(holder, detail.getReferences(), webSearched);
            bindKnowledgeReferences(holder, detail.getKnowledgeReferences());
        }

        // The tag is set last, after the indicators, and is what findChatDetail reads when a
        // reference span in the body is clicked.
        holder.getView(R.id.common_markdown_view).setTag(detail);
        // Only type 3 rows have a reasoning view whose spans need the same tag.
        if (type == 3) {
            holder.getView(R.id.tv_answer_thinking).setTag(detail);
        }
    }

    /**
     * Renders bindCache.getMarkdownContent() into the row's MarkdownLayout through an
     * AppendMarkwonAdapter stored on the item, so streamed text can be appended rather than
     * re-parsed. Callers must set the markdown content before calling.
     */
    public static void bindMarkdownContent(ChatAdapter2 adapter, QuickViewHolder holder, ChatBindCache bindCache) {
        MarkdownLayout contentLayout = holder.getView(R.id.common_markdown_view);
        // The adapter is cached per item, not per holder, so it survives recycling. The cached
        // object must be an AppendMarkwonAdapter or this cast throws.
        AppendMarkwonAdapter contentAdapter = (AppendMarkwonAdapter) bindCache.getContentAdapter();
        MarkwonAdapter renderedAdapter = (MarkwonAdapter) contentLayout.getAdapter();
        // A layout without an adapter is a fresh holder, and this is the only point where the
        // shared cache pool is attached to it.
        if (renderedAdapter == null) {
            contentLayout.setMarkdownViewCachePool(adapter.markdownCachePool);
        }
        Markwon markwon = adapter.contentMarkwon;
        // There are three paths. With no cached adapter, one is created, filled and attached. If
        // the cached adapter differs from the one on the layout, as in a recycled holder, it is
        // refilled in full and swapped in. If the same adapter is already shown, setMarkdownAppend
        // adds the new text.
        if (contentAdapter == null) {
            // 第一次，创建 adapter 并设置内容
            contentAdapter = MarkdownLayout.createMarkwonAdapter(adapter.activity);
            // The adapter is stored on the item before rendering, so the next chunk for this item
            // takes the append path.
            bindCache.setContentAdapter(contentAdapter);
            contentAdapter.setMarkdown(markwon, bindCache.getMarkdownContent());
            contentLayout.setAdapter(contentAdapter);
        } else if (contentAdapter != renderedAdapter) {
            // 布局上的 adapter 不是缓存的那个，重新绑定
            contentAdapter.setMarkdown(markwon, bindCache.getMarkdownContent());
            // Re-setting the whole markdown before attaching keeps a recycled holder from showing
            // another message's text.
            contentLayout.setAdapter(contentAdapter);
        } else {
            //直接 append content
            contentAdapter.setMarkdownAppend(bindCache.getMarkdownContent());
        }
    }

    /**
     * Makes the knowledge indicator visible and sets its text from the reference count. A null
     * list counts as zero.
     */
    public static void bindKnowledgeReferences(@NonNull QuickViewHolder holder, ArrayList<KnowledgeReference> references) {
        int count = 0;
        if (references != null) {
            count = references.size();
        }

        holder.setGone(R.id.iv_reference_knowledge, false);
        // With zero references, the "nothing found" text is shown, together with the check icon
        // and without the close icon. With any references, the two icons swap.
        if (count == 0) {
            holder.setText(R.id.tv_reference_knowledge, "没有找到相关的知识库内容");
            holder.setGone(R.id.iv_reference_knowledge_check, false);
            holder.setGone(R.id.iv_reference_knowledge_close, true);
        } else {
            // The count is formatted into the found text. For example, 3 references gives "已找到 3
            // 个知识库相关资料".
            holder.setText(R.id.tv_reference_knowledge, String.format("已找到 %d 个知识库相关资料", count));
            holder.setGone(R.id.iv_reference_knowledge_check, true);
            holder.setGone(R.id.iv_reference_knowledge_close, false);
        }
    }

    /**
     * Makes the web indicator visible. Its text depends on whether a web search actually ran, not
     * only on whether searching was enabled.
     */
    public static void bindWebReferences(@NonNull QuickViewHolder holder, ArrayList<ReferenceData> references, boolean searched) {
        int count = 0;
        if (references != null) {
            count = references.size();
        }

        holder.setGone(R.id.iv_reference_web, false);
        // After a search, the page count is shown, for example "已搜索 5 个网页" for five references.
        // The close icon is hidden when the count is zero.
        if (searched) {
            holder.setText(R.id.tv_reference_web, String.format("已搜索 %d 个网页", count));
            // A null or empty reference list after a search counts as zero, which hides the close
            // icon.
            holder.setGone(R.id.iv_reference_web_close, count == 0);
        } else {
            holder.setText(R.id.tv_reference_web, "未进行联网搜索");
            holder.setGone(R.id.iv_reference_web_close, true);
        }
    }
}
