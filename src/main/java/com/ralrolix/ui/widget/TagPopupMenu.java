/*
 * Shows a list of tag strings in a PopupWindow placed above an anchor view, with an empty-state
 * text and a configure button when there are none. The constructor builds the window, the adapter
 * and the click wiring once. updateList then copies the caller's list, switches between list and
 * empty state, sizes the RecyclerView, hands the adapter its own copy and calls show, which
 * measures the content and places or moves the window. Item clicks index into mMenuItems, so it
 * must hold the same items the adapter shows. Several chained setters only take effect at the next
 * updateList.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.ui.activity.KnowledgeImportActivity;
import com.ralrolix.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class TagPopupMenu {
    private static final String TAG = "TagPopupMenu";

    private final Context mContext;
    private final View mAnchorView; // 锚点View
    private PopupWindow mPopupWindow;
    private int screenWidth;
    private int screenHeight;
    private int popupWidth;
    private RecyclerView recyclerView;
    private TextView uploadTv;
    private TextView emptyTv;

    private List<String> mMenuItems;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnDismissListener mOnDismissListener;
    private PopupMenuAdapter popupMenuAdapter;
    /**
     * Read when updateList sizes the list; zero or below keeps wrap-content height.
     */
    private int fixedRows = -1; // 固定行数
    private int fixedWidth = -1; // 固定宽度
    /**
     * Holds a color resource id, not a color value; the adapter resolves it with
     * ContextCompat.getColor on every bind.
     */
    private int textColor = R.color.text_gray_999999;

    // 菜单项点击监听
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, String item);
    }

    // 关闭监听
    public interface OnDismissListener {
        void onDismiss();
    }

    public TagPopupMenu(Context context, View anchorView) {
        this.mContext = context;
        this.mAnchorView = anchorView;
        mMenuItems = new ArrayList<>();
        initPopupWindow();
    }

    // 初始化PopupWindow
    private void initPopupWindow() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        popupWidth = screenWidth - UIUtils.dp2px(mContext, 32.0F);


        View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_popup_menu_tag, null);
        // The window is neither focusable nor outside-touchable, so by default it stays up until
        // an item or the configure button is clicked or dismiss is called. The setters further
        // down can change both flags.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(false);
        mPopupWindow.setElevation(10);

        // The listener field is read when the window closes, so a listener set after construction
        // is still called.
        mPopupWindow.setOnDismissListener(() -> {
            if (mOnDismissListener != null) mOnDismissListener.onDismiss();
        });
        uploadTv = contentView.findViewById(R.id.tv_to_configure);
        emptyTv = contentView.findViewById(R.id.tv_empty_tag);
        // Clicking the configure button logs an event, opens KnowledgeImportActivity and closes
        // the popup.
        uploadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Event.sendEvent("clickToConfigTag");
                KnowledgeImportActivity.start(mContext);
                dismiss();
            }
        });


        recyclerView = contentView.findViewById(R.id.recycler_view);
        // 初始化Adapter并设置点击事件
        popupMenuAdapter = new PopupMenuAdapter(textColor, fixedWidth);
        recyclerView.setAdapter(popupMenuAdapter);


        // At construction fixedWidth and fixedRows are still -1 and the list is empty, so this
        // gives MATCH_PARENT width and wrap-content height. Later sizing comes from setFixedWidth
        // and updateList.
        int width = fixedWidth > 0 ? fixedWidth : RecyclerView.LayoutParams.MATCH_PARENT;
        int height = RecyclerView.LayoutParams.WRAP_CONTENT;
        if (fixedRows > 0 && mMenuItems.size() >= fixedRows) {
            int itemHeight = popupMenuAdapter.getItemViewHeight();
            height = itemHeight * fixedRows;
        }

        ViewGroup.LayoutParams params = this.recyclerView.getLayoutParams();
        params.width = width;
        params.height = height;
        recyclerView.setLayoutParams(params); // 根据项数自适应高度

        // Adapter内部点击事件回调
        popupMenuAdapter.setOnItemClickListener((adapter, view1, position) -> {
            if (mOnMenuItemClickListener != null) {
                mOnMenuItemClickListener.onMenuItemClick(position, mMenuItems.get(position));
            }
            dismiss();
        });
    }


    // 显示菜单
    public void show() {
        View contentView = mPopupWindow.getContentView();
        // Measuring with unspecified specs gives the content's natural height before the window is
        // on screen, which decides how far up to place it.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        Log.d(TAG, "popupWidth " + popupWidth);

        // 2. 获取锚点View的位置信息
        int[] anchorLocation = new int[2];
        mAnchorView.getLocationOnScreen(anchorLocation);
        int anchorY = anchorLocation[1]; // 锚点View顶部Y坐标

        // 3. 锚点View的宽度和高度
        int anchorWidth = mAnchorView.getWidth();
        int anchorHeight = mAnchorView.getHeight();

        Log.d(TAG, "anchorWidth " + anchorWidth);
        // 4. 计算弹出位置：锚点上方
        int popupX = 0;
        // showAsDropDown offsets from the anchor's bottom-left corner. An offset of -anchorHeight
        // moves to the anchor's top, and subtracting popupHeight puts the popup's bottom on that
        // top edge.
        int popupY = -anchorHeight - popupHeight;

        // 6. 判断是否有足够空间
        if (anchorY + popupY < 0) { // 上方没有足够空间
            popupY = -anchorHeight;
        }
        // When the window is already visible it is moved rather than shown again; -1 for width and
        // height keeps its current size.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.update(mAnchorView, popupX, popupY, -1, -1);
        } else {
            mPopupWindow.showAsDropDown(mAnchorView, popupX, popupY);
        }
    }

    // 更新菜单项（内部自动通知Adapter刷新）
    public void updateList(List<String> menuItems) {
        // The caller's list is copied, so later changes to it don't reach the menu; null is
        // treated as empty.
        mMenuItems.clear();
        if (menuItems != null) mMenuItems.addAll(menuItems);
        // 自动刷新Adapter（submitList会触发item切换动画）
        if (mMenuItems.isEmpty()) {
            emptyTv.setVisibility(View.VISIBLE);
            uploadTv.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTv.setVisibility(View.GONE);
            uploadTv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            int height = RecyclerView.LayoutParams.WRAP_CONTENT;

            // Height is capped only when there are at least fixedRows items. With a measured row
            // height of 48px, fixedRows 3 and five items, the list is 144px tall and scrolls; two
            // items keep wrap-content.
            if (fixedRows > 0 && mMenuItems.size() >= fixedRows) {
                int itemHeight = popupMenuAdapter.getItemViewHeight();
                height = itemHeight * fixedRows;
            }

            ViewGroup.LayoutParams params = this.recyclerView.getLayoutParams();
            params.width = fixedWidth > 0 ? fixedWidth : RecyclerView.LayoutParams.MATCH_PARENT;
            params.height = height;
            recyclerView.setLayoutParams(params); // 根据项数自适应高度
        }

        // The adapter gets its own copy, so it never shares a list instance with mMenuItems.
        popupMenuAdapter.submitList(new ArrayList<>(mMenuItems));

        // 重新计算位置并显示菜单
        show();
    }

    // 关闭菜单
    public void dismiss() {
        // Does nothing when the window is not showing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    // ===================== 链式set方法 =====================
    public TagPopupMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.mOnMenuItemClickListener = listener;
        return this;
    }

    public TagPopupMenu setOnDismissListener(OnDismissListener listener) {
        this.mOnDismissListener = listener;
        return this;
    }

    public TagPopupMenu setFocusable(boolean focusable) {
        mPopupWindow.setFocusable(focusable);
        return this;
    }

    public TagPopupMenu setOutsideTouchable(boolean outsideTouchable) {
        mPopupWindow.setOutsideTouchable(outsideTouchable);
        return this;
    }

    /**
     * Stores a color resource id and rebinds every row, so visible items take the new color at
     * once.
     */
    public TagPopupMenu setTextColor(int textColor) {
        this.textColor = textColor;
        popupMenuAdapter.textColor = textColor;
        popupMenuAdapter.notifyDataSetChanged();
        return this;
    }

    /**
     * 设置固定行数（显示几行后出现滚动条）
     * @param rows 行数（-1代表自适应）
     * @return 链式调用
     */
    public TagPopupMenu setFixedRows(int rows) {
        // Only stored; the height cap is applied at the next updateList.
        this.fixedRows = rows;
        return this;
    }

    /**
     * 设置固定宽度
     * @param width （-1代表自适应）
     * @return 链式调用
     */
    public TagPopupMenu setFixedWidth(int width) {
        // Unlike setFixedRows, this resizes the RecyclerView at once and rebinds the rows, because
        // the adapter turns end ellipsizing on for widths above zero.
        this.fixedWidth = width;
        popupMenuAdapter.fixedWidth = width;
        recyclerView.getLayoutParams().width = width > 0 ? width : RecyclerView.LayoutParams.MATCH_PARENT;
        recyclerView.requestLayout();
        popupMenuAdapter.notifyDataSetChanged();
        return this;
    }

    // ===================== 内部类 =====================
    public static class MenuItem {
        private final int id;
        private final String title;
        private final int iconResId;

        public MenuItem(int id, String title, int iconResId) {
            this.id = id;
            this.title = title;
            this.iconResId = iconResId;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    // 菜单项Adapter（采用BRVAH 4.0 + ViewHolder优化）
    public static class PopupMenuAdapter extends BaseQuickAdapter<String, QuickViewHolder> {
        private int textColor;
        private int fixedWidth;

        public PopupMenuAdapter(int textColor, int fixedWidth) {
            this.textColor = textColor;
            this.fixedWidth = fixedWidth;
        }

        private String substring(String text, int max) {
            if (max <= 0) return text;
            return text.length() > max
                    ? text.substring(0, max) + "..."
                    : text;
        }

        public View getItemView(String text) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_popup_menu, null);
            TextView tvTitle = view.findViewById(R.id.tv_menu_title);
            tvTitle.setText(text);
            return view;
        }

        /**
         * Inflates a detached item_popup_menu row and measures it with unspecified specs, giving
         * the single-row height used to cap the list at fixedRows rows.
         */
        public int getItemViewHeight() {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_popup_menu, null);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec); // 测量View
            return view.getMeasuredHeight(); // 获取测量后的高度
        }

        @Override
        public void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable String item) {
            ImageView icon = holder.getView(R.id.iv_menu_icon);
            TextView title = holder.getView(R.id.tv_menu_title);
            icon.setImageResource(R.drawable.icon_general_plus);
            // Ellipsize is reset when there is no fixed width, because recycled rows may still
            // carry END from an earlier bind.
            if (fixedWidth > 0) {
                title.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                title.setEllipsize(null);
            }
            title.setText(item);
            title.setTextColor(ContextCompat.getColor(getContext(), textColor));
        }

        @NonNull
        @Override
        public QuickViewHolder onCreateViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            // 加载item布局到ViewHolder（复用，性能优化）
            return new QuickViewHolder(R.layout.item_popup_menu_tag, parent);
        }
    }
}
