/*
 * Builds, positions and shows a list-style popup menu tied to an anchor view. Each constructor
 * stores the context, anchor and items, then creates the PopupWindow. Chained setters then adjust
 * the items, size limits, text colour, placement and listeners. Both show methods bind the stored
 * items into a RecyclerView through a new PopupMenuAdapter, measure the content and work out
 * offsets kept within the screen before showing the window. Tapping a row sends that item's id to
 * the click listener and then dismisses the menu, and every dismissal is passed on to the dismiss
 * listener. The setters that write straight to mPopupWindow depend on the constructor having
 * created it.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.ralrolix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomPopupMenu {
    private static final String TAG = "CustomPopupMenu";

    private final Context mContext;
    private final View mAnchorView;
    private PopupWindow mPopupWindow;
    private List<MenuItem> mMenuItems;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * A value of zero or less means the list height is not capped. A positive value caps it at
     * that many rows once there are at least that many items.
     */
    private int fixedRows = -1;
    /**
     * A value of zero or less means the list wraps its content and long titles are not ellipsized.
     * A positive value is a pixel width.
     */
    private int fixedWidth = -1;
    /**
     * Holds a colour resource id, not a colour value. The adapter turns it into a colour with
     * ContextCompat.getColor on every bind.
     */
    private int textColor = R.color.text_grey;

    /**
     * The isShowing check makes repeated calls harmless. A real dismissal fires the window's
     * dismiss listener, and through it handleDismiss.
     */
    public void dismiss() {
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
    }

    /**
     * 添加菜单项
     * @param id 菜单项ID
     * @param title 菜单项标题
     * @param iconResId 菜单项图标资源ID
     * @return 当前对象
     */
    public CustomPopupMenu addMenuItem(int id, String title, int iconResId) {
        // Appends to the list used by the next show call. Both show methods rebuild the adapter
        // from mMenuItems, so a menu that is already open does not change.
        mMenuItems.add(new MenuItem(id, title, iconResId));
        return this;
    }

    /**
     * A new adapter is created on every call, so each show replaces the previous rows and click
     * handler. getItemViewHeight runs only after rv.setAdapter. With fixedRows 3, five items and a
     * measured row of 48 px, the height is 144 px and the list scrolls. With two items it wraps
     * its content.
     */
    private void addMenuItems(LinearLayout container, List<MenuItem> menuItems) {
        RecyclerView rv = container.findViewById(R.id.rv_pop);
        PopupMenuAdapter adapter = new PopupMenuAdapter(textColor, fixedWidth);
        rv.setLayoutManager(new LinearLayoutManager(mContext));
        rv.setAdapter(adapter);
        int width = fixedWidth>0 ? fixedWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = (fixedRows<=0 || menuItems.size()<fixedRows) ? ViewGroup.LayoutParams.WRAP_CONTENT : adapter.getItemViewHeight() * fixedRows;
        ViewGroup.LayoutParams layoutParams = rv.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        rv.setLayoutParams(layoutParams);
        adapter.setItems(menuItems);
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            handleMenuItemSelected(baseQuickAdapter, view, position);
        });
    }

    // 定义枚举常量来表示水平位置
    public enum HorizontalPosition {
        LEFT,
        RIGHT,
        CENTER,
        CLICK
    }

    // 定义枚举常量来表示垂直位置
    public enum VerticalPosition {
        TOP,
        CENTER,
        BOTTOM,
        CLICK
    }

    private HorizontalPosition mHorizontalPosition = HorizontalPosition.CENTER;
    private VerticalPosition mVerticalPosition = VerticalPosition.TOP;

    /**
     * Always constructs the window as focusable and then applies isFocusable, so the argument
     * decides the final state. The view is inflated without a parent, and show later measures it
     * itself.
     */
    private void initPopupWindow(boolean isFocusable) {
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_menu_view, null);
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(isFocusable);
        mPopupWindow.setElevation(10);
        mPopupWindow.setOnDismissListener(() -> handleDismiss());
    }

    /**
     * The item's id goes to the listener before dismiss(), so the click callback always runs
     * before the dismiss callback.
     */
    private void handleMenuItemSelected(BaseQuickAdapter<MenuItem, ?> adapter, View view, int position) {
        MenuItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(MenuItem.extractId(item));
        }
        dismiss();
    }

    private void handleDismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    /**
     * 显示弹出菜单（相对锚点视图）
     */
    public void show() {
        // With no items the method returns without doing anything, so no empty popup ever appears.
        if (mMenuItems.isEmpty()) {
            return;
        }

        View popupView = mPopupWindow.getContentView();
        LinearLayout menuContainer = popupView.findViewById(R.id.menu_container);
        // 添加菜单项到布局中
        addMenuItems(menuContainer, mMenuItems);
        // Measuring without limits gives the popup's natural size. The offset maths below needs
        // that size before the window is shown.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();
        // 获取锚点视图的位置
        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        // 屏幕尺寸
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // 计算菜单位置
        int xOffset = 0;
        int yOffset = 0;
        int anchorViewX = location[0];
        int anchorViewY = location[1];
        int anchorViewWidth = mAnchorView.getWidth();
        int anchorViewHeight = mAnchorView.getHeight();

        // 根据 位置参数 计算水平位置
        switch (mHorizontalPosition) {
                case CENTER:
                    // 中心对齐
                int centerOffset = (anchorViewWidth - popupWidth) / 2;
                if (centerOffset < -anchorViewX) {
                    centerOffset = -anchorViewX;
                }
                if (centerOffset + popupWidth > screenWidth - anchorViewX) {
                    centerOffset = screenWidth - popupWidth - anchorViewX;
                }
                xOffset = centerOffset; // 水平居中
                break;
                case RIGHT:
                    // 右对齐
                int rightOffset = anchorViewWidth - popupWidth;
                if (rightOffset < -anchorViewX) {
                    rightOffset = -anchorViewX;
                }
                if (rightOffset + popupWidth > screenWidth - anchorViewX) {
                    rightOffset = screenWidth - popupWidth - anchorViewX;
                }
                xOffset = rightOffset; // 与锚点右对齐
                break;
        }

        // 根据 位置参数 计算垂直位置
        switch (mVerticalPosition) {
            case TOP:
                // 弹出菜单在锚点上方
                yOffset = -anchorViewHeight;
                if (anchorViewY + yOffset - popupHeight >= 0) {
                    yOffset -= popupHeight;
                }
                break;
            case CENTER:
                // 弹出菜单在锚点居中显示
                yOffset = -(anchorViewHeight + popupHeight) / 2;
                if (anchorViewY + anchorViewHeight + yOffset < 0) {
                    // 如果超出屏幕顶部，调整到屏幕顶部
                    yOffset = -anchorViewY - anchorViewHeight;
                }
                if (anchorViewY + anchorViewHeight + yOffset + popupHeight > screenHeight) {
                    // 如果超出屏幕底部，调整到屏幕底部
                    yOffset = screenHeight - anchorViewY - anchorViewHeight - popupHeight;
                }
                break;
            case BOTTOM:
                // 弹出菜单在锚点底部
                if (anchorViewY + popupHeight > screenHeight) {
                    yOffset = -anchorViewHeight - popupHeight;
                }
                if (anchorViewY + yOffset < 0) {
                    // 如果超出屏幕顶部
                    yOffset = -popupHeight;
                }
                break;
        }
        // 显示弹出菜单
        mPopupWindow.showAsDropDown(mAnchorView, xOffset, yOffset);
    }

    /**
     * 显示弹出菜单（在指定位置）
     * @param x x坐标
     * @param y y坐标
     */
    public void show(float x, float y) {
        // x and y are screen coordinates passed to showAtLocation with NO_GRAVITY. The anchor only
        // supplies the window token, and the position enums are not used here.
        if (mMenuItems.isEmpty()) {
            return;
        }

        View popupView = mPopupWindow.getContentView();
        LinearLayout menuContainer = popupView.findViewById(R.id.menu_container);
        // 添加菜单项到布局中
        addMenuItems(menuContainer, mMenuItems);
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();

        // 屏幕尺寸
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // 根据 点击坐标 计算坐标位置
        int dx = (int) (x - popupWidth/ 2);
        int dy;
        // popupHeight / 2 is integer division. In the top half of the screen the popup's top goes
        // below the touch point; in the bottom half it goes above it. Example: screen 2000 tall, y
        // 400, popup 300 gives dy 550.
        if(y < screenHeight / 2.0f){
            dy = (int) (y + popupHeight / 2);
        } else {
            dy = (int) (y - popupHeight / 2);
        }
        // 边界检查和调整
        if (dx < 0) {
            dx = 0;
        }
        if (dx + popupWidth > screenWidth) {
            dx = screenWidth - popupWidth;
        }
        if (dy < 0) {
            dy = 0;
        }
        if (dy + popupHeight > screenHeight) {
            dy = screenHeight - popupHeight;
        }
        // 显示弹出菜单
        mPopupWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, dx, dy);
    }

    public CustomPopupMenu setFixedRows(int fixedRows) {
        this.fixedRows = fixedRows;
        return this;
    }

    public CustomPopupMenu setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
        return this;
    }

    /**
     * Writes straight to the window instead of a stored field, so it needs the window made in the
     * constructor.
     */
    public CustomPopupMenu setFocusable(boolean focusable) {
        mPopupWindow.setFocusable(focusable);
        return this;
    }

    public CustomPopupMenu setHorizontalPosition(HorizontalPosition position) {
        mHorizontalPosition = position;
        return this;
    }

    public CustomPopupMenu setMenuItems(List<MenuItem> menuItems) {
        // Copying into a new ArrayList keeps later changes to the caller's list out of the menu
        // and keeps addMenuItem working.
        mMenuItems = new ArrayList<>(menuItems);
        return this;
    }

    public CustomPopupMenu setMenuItems(MenuItem[] menuItems) {
        // Arrays.asList is fixed-size. Wrapping it in an ArrayList lets addMenuItem append without
        // an UnsupportedOperationException.
        mMenuItems = new ArrayList<>(Arrays.asList(menuItems));
        return this;
    }

    private OnDismissListener mOnDismissListener;

    public interface OnDismissListener {
        void onDismiss();
    }

    public CustomPopupMenu setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
        return this;
    }

    public CustomPopupMenu setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
        return this;
    }

    /**
     * Overrides the outside-touchable value of true that initPopupWindow sets.
     */
    public CustomPopupMenu setOutsideTouchable(boolean outsideTouchable) {
        mPopupWindow.setOutsideTouchable(outsideTouchable);
        return this;
    }

    public CustomPopupMenu setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public CustomPopupMenu setVerticalPosition(VerticalPosition verticalPosition) {
        mVerticalPosition = verticalPosition;
        return this;
    }

    /**
     * Binds MenuItem rows into list_item_pop_menu. It takes the colour resource and fixed width so
     * every row follows the menu's settings.
     */
    public static class PopupMenuAdapter extends BaseQuickAdapter<CustomPopupMenu.MenuItem, QuickViewHolder> {

        private final int textColor;
        private final int fixedWidth;

        public PopupMenuAdapter(int textColor, int fixedWidth) {
            super();
            this.textColor = textColor;
            this.fixedWidth = fixedWidth;
        }

        /**
         * A length of zero or less returns the text unchanged. Otherwise longer text is cut and
         * given "..."; "Settings" with length 4 becomes "Sett...".
         */
        private String substring(String text, int length) {
            if(length<=0){
                return text;
            }
            return text.length() > length ? text.substring(0, length) + "..." : text;
        }

        public View getItemView(String title){
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_pop_menu, null);
            TextView tv = view.findViewById(R.id.tv_icon_desc);
            tv.setText(title);
            return view;
        }

        /**
         * Inflates and measures a fresh, untitled row with no limits. addMenuItems multiplies this
         * height by fixedRows to size the capped list.
         */
        public int getItemViewHeight() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_pop_menu, null);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return view.getMeasuredHeight();
        }

        @Override
        public void onBindViewHolder(@NonNull QuickViewHolder holder, int position, @Nullable CustomPopupMenu.MenuItem item) {
            if (item == null){
                return;
            }

            ImageView icon = holder.getView(R.id.iv_icon_pop);
            TextView text = holder.getView(R.id.tv_icon_desc);

            icon.setImageResource(item.getIconResId());
            // Ellipsis at the end is only turned on when a fixed width is set. Otherwise it is set
            // to null, so a reused holder does not keep an earlier setting.
            if (fixedWidth > 0) {
                text.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                text.setEllipsize(null);
            }
            text.setText(item.getTitle());
            text.setTextColor(ContextCompat.getColor(getContext(), textColor));
        }

        @NonNull
        @Override
        public QuickViewHolder onCreateViewHolder(
                @NonNull Context context,
                @NonNull ViewGroup parent,
                int viewType) {
            return new QuickViewHolder(R.layout.list_item_pop_menu, parent);
        }
    }

    /**
     * 菜单项类
     */
    public static class MenuItem {
        private final int id;
        private final String title;
        private final int iconResId;

        public MenuItem(int id, String title, int iconResId) {
            this.id = id;
            this.title = title;
            this.iconResId = iconResId;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconResId() {
            return iconResId;
        }

        /**
         * 获取菜单项ID
         *
         * @param item 菜单项
         * @return 菜单项ID
         */
        public static int extractId(MenuItem item) {
            return item.id;
        }
    }

    /**
     * 菜单项点击监听器
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuItemId);
    }

    /**
     * 构造方法（不带菜单项）
     * @param context 上下文对象
     * @param anchorView 锚点视图
     */
    public CustomPopupMenu(Context context, View anchorView) {
        mContext = context;
        mAnchorView = anchorView;
        mMenuItems = new ArrayList<>();
        // The no-item constructor starts with an empty, growable list and a focusable window;
        // items must be added before show displays anything.
        initPopupWindow(true);
    }

    public CustomPopupMenu(Context context, View anchorView, MenuItem[] menuItems) {
        mContext = context;
        mAnchorView = anchorView;
        // 将数组转换为List
        mMenuItems = new ArrayList<>(Arrays.asList(menuItems));
        initPopupWindow(true);
    }

    public CustomPopupMenu(Context context, View anchorView, MenuItem[] menuItems, OnMenuItemClickListener onMenuItemClickListener) {
        mContext = context;
        mAnchorView = anchorView;
        // 将数组转换为List
        mMenuItems = new ArrayList<>(Arrays.asList(menuItems));
        mOnMenuItemClickListener = onMenuItemClickListener;
        initPopupWindow(true);
    }

    /**
     * Every constructor sets the fields first and creates the window last; this is the only array
     * form that lets the caller choose focusability.
     */
    public CustomPopupMenu(Context context, View anchorView, MenuItem[] menuItems, OnMenuItemClickListener onMenuItemClickListener, boolean isFocusable) {
        mContext = context;
        mAnchorView = anchorView;
        // 将数组转换为List
        mMenuItems = new ArrayList<>(Arrays.asList(menuItems));
        mOnMenuItemClickListener = onMenuItemClickListener;
        initPopupWindow(isFocusable);
    }

    /**
     * 构造方法（用于显示全部菜单项）
     * @param context 上下文对象
     * @param anchorView 锚点视图
     * @param menuItems 菜单项列表
     */
    public CustomPopupMenu(Context context, View anchorView, List<MenuItem> menuItems, OnMenuItemClickListener onMenuItemClickListener) {
        mContext = context;
        mAnchorView = anchorView;
        mMenuItems = new ArrayList<>(menuItems);
        mOnMenuItemClickListener = onMenuItemClickListener;
        initPopupWindow(true);
    }

    /**
     * 构造方法（用于显示全部菜单项）
     * @param context 上下文对象
     * @param anchorView 锚点视图
     * @param menuItems 菜单项列表
     */
    public CustomPopupMenu(Context context, View anchorView, List<MenuItem> menuItems, OnMenuItemClickListener onMenuItemClickListener, boolean isFocusable) {
        mContext = context;
        mAnchorView = anchorView;
        mMenuItems = new ArrayList<>(menuItems);
        mOnMenuItemClickListener = onMenuItemClickListener;
        initPopupWindow(isFocusable);
    }
}
