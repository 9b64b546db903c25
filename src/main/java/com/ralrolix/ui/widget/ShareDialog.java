/*
 * Shows a bottom share sheet with four targets (WeChat friend, Moments, copy link, generate image)
 * and turns a tap into a share-URL request. On a tap, the caller's DialogCallBack supplies the
 * chat id and the selected messages, and dealData hands them to an activity-scoped
 * ShareUrlViewModel. The view model's three observable outputs route back through static
 * forwarders to handleShare, shareMessage or invalidResponse. The response's own shareType then
 * chooses between WeChat, the clipboard or forwarding the JSON to ShareImageDialogCallBack. Both
 * setCallBack and setShareImageDialogCallBack need to run before the dialog is first shown and
 * tapped.
 */
package com.ralrolix.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.ChatDataDetail;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.ui.utils.ClipboardUtils;
import com.ralrolix.utils.WechatUtils;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.ShareUrlViewModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShareDialog extends Dialog {
    private Context context;
    private ShareUrlViewModel mShareUrlViewModel;
    private AppCompatActivity activity;
    /**
     * True only while dealData registers its three observers; every observer lambda drops any
     * value that arrives while it is set.
     */
    private boolean mAttachingObservers;

    /**
     * Window setup starts here, before onCreate; the flags value is assigned rather than OR-ed, so
     * FLAG_NOT_TOUCH_MODAL replaces any flags already in the params and lets touches outside the
     * dialog reach the windows behind it.
     */
    public ShareDialog(@NonNull Context context, AppCompatActivity activity) {
        super(context, R.style.share_dialog);
        this.context = context;
        this.activity = activity;
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            // 不拦截窗口外的触摸事件
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            window.setAttributes(params);
        }
        WechatUtils.getApi(context);// 注册
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Anchors the sheet at the bottom at full width and wrapped height; dimAmount 0 leaves
            // the screen behind undimmed.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0f;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }
        // Passes the callBack field as it is at this moment; onCreate runs on the first show, and
        // the listeners keep this captured value, so a later setCallBack does not reach them.
        initClickEvents(callBack);
    }

    /**
     * 初始化按钮事件
     */
    private void initClickEvents(DialogCallBack<Pair<String, ArrayList<ChatDataDetail>>> callBack) {
        // 关闭按钮
        ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        LinearLayout llWechatFriend = findViewById(R.id.ll_wechat_friend);
        // 微信好友
        llWechatFriend.setOnClickListener(view -> {
            if (callBack != null) {
                // The callback is asked for its chat id and messages only at tap time, using the
                // same code that dealData then sends as shareType.
                dealData(callBack.clickBack(WECHAT_FRIEND), WECHAT_FRIEND);
            }
        });
        LinearLayout llWechatMoments = findViewById(R.id.ll_wechat_moments);
        // 朋友圈
        llWechatMoments.setOnClickListener(view -> {
            if (callBack != null) {
                dealData(callBack.clickBack(WECHAT_MOMENTS), WECHAT_MOMENTS);
            }
        });
        LinearLayout ll_copy_link = findViewById(R.id.ll_copy_link);
        // 复制链接
        ll_copy_link.setOnClickListener(view -> {
            if (callBack != null) {
                dealData(callBack.clickBack(COPY_LINK), COPY_LINK);
            }
        });
        LinearLayout ll_generate_image = findViewById(R.id.ll_generate_image);
        // 生成图片
        ll_generate_image.setOnClickListener(view -> {
            if (callBack != null) {
                dealData(callBack.clickBack(GENERATE_IMAGE), GENERATE_IMAGE);
            }
        });
    }

    public static final int WECHAT_FRIEND = 0;// 微信好友
    public static final int WECHAT_MOMENTS = 1;// 朋友圈
    public static final int COPY_LINK = 2; // 复制链接
    public static final int SAVE_IMAGE = 3; // 保存图片
    public static final int GENERATE_IMAGE = 4; // 生成图片

    /**
     * Returns a pair of chat id and selected chat details for the tapped share code.
     */
    public DialogCallBack<Pair<String, ArrayList<ChatDataDetail>>> callBack;

    public void setCallBack(DialogCallBack<Pair<String, ArrayList<ChatDataDetail>>> callBack) {
        this.callBack = callBack;
    }

    /**
     * Gets the response JSON on the image branch and null on every failure path; dealData,
     * invalidResponse and shareMessage call it directly, so it has to be set before any tap.
     */
    public ShareImageDialogCallBack shareImageDialogCallBack;

    public interface DialogCallBack<T> {
        T clickBack(int type);
    }

    public interface ShareImageDialogCallBack {
        void onShareSuccess(JSONObject jsonObject);
    }

    /**
     * An empty selection ends at once with a null callback and a toast, and sends no request;
     * otherwise observers are re-attached and the fetch starts.
     */
    private void dealData(Pair<String, ArrayList<ChatDataDetail>> msg, int shareType) {
        Log.d("ralrolix_", "chatid = " + msg.first);
        if (msg.second.isEmpty() || msg.second.size() == 0) {
            // 无分享内容
            shareImageDialogCallBack.onShareSuccess(null);
            Toast.makeText(context, "请选择分享内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Scoped to the activity, so repeated taps and later dialogs share one instance and its
        // last held values.
        mShareUrlViewModel = new ViewModelProvider(activity).get(ShareUrlViewModel.class);
        // Earlier observers on this activity are replaced, and the value held from a previous
        // request, delivered while registering, is ignored.
        mShareUrlViewModel.getShareUrlResult().removeObservers(activity);
        mShareUrlViewModel.getError().removeObservers(activity);
        mShareUrlViewModel.getInvalidInfo().removeObservers(activity);
        mAttachingObservers = true;
        mShareUrlViewModel.getShareUrlResult().observe(activity, JSONObject -> { if (!mAttachingObservers) handleShareResponse(ShareDialog.this, JSONObject); });
        mShareUrlViewModel.getError().observe(activity, message -> { if (!mAttachingObservers) handleShareMessage(ShareDialog.this, message); });
        mShareUrlViewModel.getInvalidInfo().observe(activity, data -> { if (!mAttachingObservers) handleInvalidResponse(ShareDialog.this, data); });
        // Cleared before fetchShareUrl so that values posted for this request reach the handlers.
        mAttachingObservers = false;
        // 会话id，聊天内容，分享类型
        mShareUrlViewModel.fetchShareUrl(msg.first, msg.second, shareType);
    }

    /**
     * 错误信息处理
     */
    private static void handleInvalidResponse(ShareDialog activity, InvalidResponseData data) {
        // These static helpers only forward to the instance method; the lambdas pass
        // ShareDialog.this to them.
        activity.invalidResponse(data);
    }

    /**
     * 分享错误信息提示
     */
    private static void handleShareMessage(ShareDialog activity, String s) {
        activity.shareMessage(s);
    }

    /**
     * 分享获取url响应
     */
    private static void handleShareResponse(ShareDialog activity, JSONObject jsonObject) {
        activity.shareResponse(jsonObject);
    }

    /**
     * 校验弹窗响应处理
     */
    private void invalidResponse(InvalidResponseData data) {
        int code = data.getCode();
        // Only codes 4001 and 4002 clear the login state; every code still ends with a null
        // callback and a toast of the server message.
        if (code == 4001 || code == 4002) {
            // 清除登录状态
            UIUtils.clearLoginAndPreLogin(activity);
        }
        shareImageDialogCallBack.onShareSuccess(null);
        UIUtils.showToastOnUiThread(activity, data.getMsg());
    }

    /**
     * 分享错误信息处理
     */
    private void shareMessage(String msg) {
        // The error text is shown via the UI-thread helper, then the image callback gets null to
        // mark that no share data came back.
        UIUtils.showToastOnUiThread(activity, msg);
        shareImageDialogCallBack.onShareSuccess(null);
    }

    /**
     * 分享信息响应处理
     */
    private void shareResponse(JSONObject jsonObject) {
        // 分享
        handleShare(jsonObject);
    }

    /**
     * 处理分享
     * shareType 分享类型（0-微信好友，1-朋友圈，2-复制链接，4-图片）
     */
    private void handleShare(JSONObject jsonObject) {
        // Missing keys fall back to an empty string or 0, so a response without shareType is
        // treated as a WeChat friend share; for example {"shareType":2,"shareUrl":"u"} copies "u".
        String shareUrl = jsonObject.optString("shareUrl", "");
        String shareId = jsonObject.optString("shareId", "");
        String shareTitle = jsonObject.optString("shareTitle", "");
        String shareDesc = jsonObject.optString("shareDesc", "");
        int shareType = jsonObject.optInt("shareType", 0);
        Log.d("ralrolix_", "url = " + shareUrl);
        Log.d("ralrolix_", "shareTitle = " + shareTitle);
        Log.d("ralrolix_", "shareDesc = " + shareDesc);
        // The branch comes from the response, not the tapped button; 3 or any other value matches
        // no branch and does nothing.
        if (shareType == 0) {
            // 分享微信好友
            WechatUtils.shareWebpage(context, shareUrl, shareTitle, shareDesc, shareId, 0);
            Event.EventBuilder builder = new Event.EventBuilder("shareSuccess");
            builder.putString("shareMethod", "微信好友");
            builder.send();
        } else if (shareType == 1) {
            // 分享到朋友圈
            WechatUtils.shareWebpage(context, shareUrl, shareDesc, shareTitle, shareId, 1);
            Event.EventBuilder builder = new Event.EventBuilder("shareSuccess");
            builder.putString("shareMethod", "朋友圈");
            builder.send();
        } else if (shareType == 2) {// 复制链接
            ClipboardUtils.copyToClipboard(context, shareUrl);
            Toast.makeText(context, "复制链接成功", Toast.LENGTH_SHORT).show();
            Event.EventBuilder builder = new Event.EventBuilder("shareSuccess");
            builder.putString("shareMethod", "复制链接");
            builder.send();
        } else if (shareType == 4) {// 生成图片
            // Only the image branch hands the response on, and only this call checks the callback
            // for null.
            Event.EventBuilder builder = new Event.EventBuilder("shareSuccess");
            builder.putString("shareMethod", "图片");
            builder.send();
            if (shareImageDialogCallBack != null) {
                shareImageDialogCallBack.onShareSuccess(jsonObject);
            }
        }
    }

    @Override
    public void show() {
        // Only delegates; window and listener setup happen in onCreate on the first show.
        super.show();
    }

    public void setShareImageDialogCallBack(ShareImageDialogCallBack shareImageDialogCallBack) {
        this.shareImageDialogCallBack = shareImageDialogCallBack;
    }
}
