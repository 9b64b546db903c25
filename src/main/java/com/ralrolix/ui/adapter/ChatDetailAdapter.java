/*
 * Binds chat messages in a RecyclerView to one of three item layouts, chosen by each message's
 * type, and builds a single Markwon renderer that the answer listeners reach through the adapter.
 * The static helpers set up the web-search and knowledge-base reference rows on a holder from the
 * message's two enable flags and its reference lists. bindReferences decides which rows appear and
 * calls showSearchReferences or showKnowledgeReferences, which unhide their row and fill in its
 * count text.
 */
package com.ralrolix.ui.adapter;

import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;
import com.ralrolix.ui.activity.BaseActivity;
import com.ralrolix.ui.span.ReferenceSpanPlugin;
import com.ralrolix.ui.span.ReferenceSpanType;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;

import java.util.ArrayList;

public class ChatDetailAdapter extends BaseMultiItemAdapter<ChatDataDetail> {

    public final Markwon markwon;

    public static final int DEFAULT_TYPE = 0;
    private static final int ROBOT_TYPE = 1;
    private static final int USER_TYPE = 2;
    private static final int DEEP_SEEK_TYPE = 3;

    /**
     * The span types are added to referencePlugin before Markwon.build, so the built renderer
     * carries them, and markwon is assigned before the listeners receive this.
     */
    public ChatDetailAdapter(BaseActivity activity) {
        // 创建 CorePlugin
        CorePlugin corePlugin = CorePlugin.create();


        // 2. 配置 ReferenceSpanPlugin（使用内联样式）
        ReferenceSpanPlugin referencePlugin = new ReferenceSpanPlugin((view, group) -> { });

        // 3. 注册引用类型
        int citationColor = Color.parseColor("#33FF9B58");
        int citationTextColor = Color.parseColor("#FF9B58");

        // Each eight-digit background color puts alpha 0x33 ahead of the same RGB as its text
        // color, which gives a tint of about 20% opacity behind the text.
        referencePlugin.spanTypes.add(new ReferenceSpanType("citation", 3, citationColor, citationTextColor));
        referencePlugin.spanTypes.add(new ReferenceSpanType("knowledge", 2,
                Color.parseColor("#334B6EFE"), Color.parseColor("#4B6EFE")));

        // 4. 构建 Markwon
        markwon = Markwon.builder(activity)
                .usePlugin(corePlugin)
                .usePlugin(referencePlugin)
                .build();
        // Keys 1 to 3 must match what ChatDataDetail.getType returns, because onItemViewType below
        // passes that value straight through to pick the listener.
        addItemType(ROBOT_TYPE, new DetailQuestionListener());
        addItemType(USER_TYPE, new DetailAnswerListener(this));
        addItemType(DEEP_SEEK_TYPE, new DetailThinkingAnswerListener(this));
        // 按消息类型选择条目布局
        onItemViewType((position, list) -> list.get(position).getType());
    }

    /**
     * A null item returns without touching the holder. Holders are recycled, so every branch
     * leaves both iv_reference_knowledge and iv_reference_web in a definite state: search-only
     * gives iv_reference_web false and iv_reference_knowledge true, knowledge-only the reverse,
     * both sources give both false, and neither gives both true.
     */
    public static void bindReferences(@NonNull QuickViewHolder viewHolder, @Nullable ChatDataDetail item) {
        if (item == null) return ;
        boolean hasreferences = item.isSearchEnabled();
        boolean hasreferencesData = item.isKnowledgeEnabled();
        int type=item.getType();
        Log.d("ChatAdapter", "bindReference: " + hasreferences + ", " + hasreferencesData + ", " + type);
        // The two one-sided cases are tested first, so reaching the hasreferences branch means
        // both flags are true, and reaching the last branch means neither is.
        if (hasreferences&&!hasreferencesData) {
            showSearchReferences(viewHolder,item.getReferences());
            //仅显示网页搜索引用
            viewHolder.setGone(R.id.iv_reference_knowledge, true);
        }else if (hasreferencesData&&!hasreferences){
            showKnowledgeReferences(viewHolder,item.getKnowledgeReferences());
            //仅显示知识库引用
            viewHolder.setGone(R.id.iv_reference_web,true);
        }else if(hasreferences){
            //都显示
            showSearchReferences(viewHolder,item.getReferences());
            showKnowledgeReferences(viewHolder,item.getKnowledgeReferences());
        }else {
            //都不显示
            viewHolder.setGone(R.id.iv_reference_web, true);
            viewHolder.setGone(R.id.iv_reference_knowledge, true);
        }
        // Each bind overwrites the tag, so a recycled holder's tv_content always carries the item
        // now shown rather than an earlier one.
        viewHolder.getView(R.id.tv_content).setTag(item);
        //deepseek
        if(type==3)viewHolder.getView(R.id.tv_answer_thinking).setTag(item);

    }

    public static void showSearchReferences(@NonNull QuickViewHolder viewHolder, ArrayList<ReferenceData> references){
        // A null list counts as 0. With 5 references the row reads "已搜索 5 个网页" and the close icon
        // stays visible, while a count of 0 hides that icon.
        int searchCount = references != null ? references.size() : 0;
        viewHolder.setGone(R.id.iv_reference_web, false);
        viewHolder.setText(R.id.tv_reference_web,
                String.format("已搜索 %d 个网页", searchCount));
        viewHolder.setGone(R.id.iv_reference_web_close, searchCount == 0);
    }
    public static void showKnowledgeReferences(@NonNull QuickViewHolder viewHolder, ArrayList<KnowledgeReference> knowledgeReferences){
        // As in the search row, a null list counts as 0, so an enabled knowledge row still shows
        // with a zero count instead of failing.
        int knowledgeCount = knowledgeReferences != null ? knowledgeReferences.size() : 0;
        viewHolder.setGone(R.id.iv_reference_knowledge,  false);
        viewHolder.setText(R.id.tv_reference_knowledge,
                String.format("已找到 %d 个知识库相关资料", knowledgeCount));
        // Exactly one of iv_reference_knowledge_check and iv_reference_knowledge_close gets true:
        // iv_reference_knowledge_check when the count is above 0, iv_reference_knowledge_close when
        // it is 0.
        viewHolder.setGone(R.id.iv_reference_knowledge_check, knowledgeCount > 0);
        viewHolder.setGone(R.id.iv_reference_knowledge_close, knowledgeCount == 0);
    }

}
