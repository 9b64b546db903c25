/*
 * Shows a fixed list of five conversation entries in a RecyclerView under a title. onCreateView
 * builds the entries and submits them to a ConversationAdapter in order. It then installs a click
 * listener that reads the tapped entry back from the adapter and, depending on that entry's pinned
 * flag, either shows a toast or opens the chat screen.
 */
package com.ralrolix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.ralrolix.R;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.adapter.ConversationAdapter;
import com.ralrolix.ui.bean.ConversationData;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment {
    public TextView titleView;
    public RecyclerView recyclerView;
    public ConversationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both the title view and the list view come from this layout; they are kept in public
        // fields and are not cleared when the view is destroyed.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_converation, container, false);
        titleView = view.findViewById(R.id.titleText);
        recyclerView = view.findViewById(R.id.comprehensive_list);
        titleView.setText("新会话");
        adapter = new ConversationAdapter();
        recyclerView.setAdapter(adapter);
        // Only this first entry is built with true as its last argument; the other four pass
        // false.
        ConversationData conversationDataInitial = new ConversationData("个知", R.mipmap.ic_girl, "聊聊新话题", true);
        ConversationData conversationData1 = new ConversationData("算卦老头", R.mipmap.ic_old_man, "新年伊始，万象更新！老夫掐指一算，这蛇年的气运已悄然流转", false);
        ConversationData conversationData2 = new ConversationData("帮我写一首诗", R.mipmap.ic_boy, "新岁祥光映暖霞，年逢吉运绣繁花", false);
        ConversationData conversationData3 = new ConversationData("哪里的月亮更圆", R.mipmap.ic_boy, "从科学角度来说，月亮在同一时刻看起来的圆缺程度是一样的，并不存在 “哪里的月亮更圆” 的情况", false);
        ConversationData conversationData4 = new ConversationData("AI 会替代人类吗", R.mipmap.ic_boy, "AI 不会完全替代人类，二者更可能是相互协作的关系，以下是具体分析", false);
        List<ConversationData> datas = new ArrayList<>();
        datas.add(conversationDataInitial);
        datas.add(conversationData1);
        datas.add(conversationData2);
        datas.add(conversationData3);
        datas.add(conversationData4);
        // The list order is the display order, so this first entry is shown at position 0.
        adapter.submitList(datas);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<ConversationData>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int i) {
                // The item is looked up by position when the tap happens rather than captured
                // here, so it reflects whatever list the adapter holds at that moment; a null
                // result ends the handler without feedback.
                ConversationData data = (ConversationData) baseQuickAdapter.getItem(i);
                if (data == null) {
                    return;
                }
                // Entries that are not pinned only show a "stay tuned" toast. The rest all open
                // a new chat, so the chat screen is never told which entry was tapped.
                if (!data.pinned) {
                    Toast.makeText(getContext(), "敬请期待", Toast.LENGTH_SHORT).show();
                } else {
                    ChatActivity.startChat(getContext(), null, false);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
