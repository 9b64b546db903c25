/*
 * Shows feedback options as toggleable text chips. Their selection is kept in selectedStates, a
 * list that runs parallel to the items by index. The constructor and initSelectionStates both size
 * that list to the current item count with every entry false. Nothing here resizes it when the
 * items change, so initSelectionStates has to run after a new list is submitted for the index
 * lookups in binding and clicks to stay within it.
 */
package com.ralrolix.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FeedbackOptionAdapter extends BaseQuickAdapter<String, QuickViewHolder> {
    /**
     * Index i holds the selected flag of option i.
     */
    public ArrayList<Boolean> selectedStates = new ArrayList<>();

    public FeedbackOptionAdapter(List<String> data) {
        super(data);
        for (int i = 0; i < getItems().size(); i++) {
            selectedStates.add(false);
        }
    }

    /**
     * Every option starts unselected again (after a new list is submitted).
     */
    public void initSelectionStates() {
        selectedStates.clear();
        for (int i = 0; i < getItems().size(); i++) {
            selectedStates.add(false);
        }
    }

    @Override
    public final QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_feedback_option, parent);
    }

    @Override
    public final void onBindViewHolder(QuickViewHolder holder, int position, String option) {
        final QuickViewHolder h = holder;
        if (option == null) {
            return;
        }

        TextView textView = h.getView(R.id.text_feedback_option);
        textView.setText(option);
        
        // 设置选中状态
        textView.setSelected(selectedStates.get(position));

        // 设置布局参数以支持自适应宽度
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // A flex grow of 0 keeps the chip at its text width instead of stretching it to fill the
        // line. This only applies when a FlexboxLayoutManager supplied the params.
        if (layoutParams instanceof FlexboxLayoutManager.LayoutParams) {
            FlexboxLayoutManager.LayoutParams flexLayoutParams = (FlexboxLayoutManager.LayoutParams) layoutParams;
            flexLayoutParams.setFlexGrow(0.0f);
        }
        // Reads the holder's layout position at click time rather than the bound position, so the
        // toggle hits the right entry even if rows have moved since binding. The listener is
        // replaced on each bind.
        h.itemView.setOnClickListener(v -> {
            boolean selected = selectedStates.get(h.getLayoutPosition());
            selectedStates.set(h.getLayoutPosition(), !selected);
            textView.setSelected(!selected);
        });
    }

    public interface OnOptionClickListener {
    }
}
