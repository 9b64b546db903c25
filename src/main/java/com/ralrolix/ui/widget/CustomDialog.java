/*
 * A general-purpose large dialog, sized to 80% of the screen width. The constructor inflates one
 * layout, hides both buttons and optionally swaps the text area for a progress bar. Chainable
 * setters then fill the title, body text (plain, clickable, HTML, Markdown or partly coloured) and
 * buttons. Each button appears only when its init method is called, and its listener is attached
 * separately. Build and show it on the UI thread, as showUpdateDialog does by posting to the
 * activity.
 */
package com.ralrolix.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolix.R;

import io.noties.markwon.Markwon;

/**
 * 通用的大彈窗
 */

@SuppressLint("NewApi")
public class CustomDialog extends Dialog {

	private Context mContext;

	private TextView content_tv, title_tv;

	private TextView left_btn, right_btn;

	private RelativeLayout progressbar_layout;

	private ProgressBar progressbar;

	private TextView progressbar_tv;

	/**
	 * Must be assigned before initDialog runs, because that method reads it once to choose between
	 * the progress bar and the text area.
	 */
	private boolean isShowProgress;

	public CustomDialog(Context context) {
		this(context, true);
	}

	/**
	 * @param context
	 * @param cancelable   是否可以回退關閉
	 */
	public CustomDialog(Context context, boolean cancelable) {

		this(context, false, cancelable);
	}

	/**
	 * @param context
	 * @param isShowProgress
	 *            是否是進度條
	 * @param cancelable
	 *            是否可以回退關閉
	 */
	public CustomDialog(Context context, boolean isShowProgress,
						boolean cancelable) {
		// requestWindowFeature must come before setContentView, or Android rejects it. initDialog
		// comes after setContentView, because findViewById only finds views once the content is
		// set.
		super(context, R.style.Translucent_NoTitle);
		mContext = context;
		this.isShowProgress = isShowProgress;

		setCanceledOnTouchOutside(cancelable);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common);
		/* **對話框根據分辨率大小設置寬度** */
		Window mWindow = getWindow();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams p = mWindow.getAttributes();
		// For example, a 1080-pixel-wide screen gives an 864-pixel dialog width.
		p.width = (int) (dm.widthPixels * 0.8);
		mWindow.setAttributes(p);

		// The one flag controls both back-key cancelling and the earlier outside-touch cancelling.
		setCancelable(cancelable);
		initDialog(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void initDialog(Context context) {
		progressbar_layout = (RelativeLayout) findViewById(R.id.progressbar_layout);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		left_btn = (TextView) findViewById(R.id.left_btn);
		right_btn = (TextView) findViewById(R.id.right_btn);
		title_tv = (TextView) findViewById(R.id.title_tv);
		content_tv = (TextView) findViewById(R.id.content_tv);
		progressbar_tv = (TextView) findViewById(R.id.progressbar_tv);

		// Buttons stay hidden until initLeftBtn or initRightBtn makes them visible, so a dialog
		// with no buttons needs no extra call.
		left_btn.setVisibility(View.GONE);
		right_btn.setVisibility(View.GONE);

		// Lets a long plain body scroll inside the view. The clickable-span overload replaces this
		// with LinkMovementMethod.
		content_tv.setMovementMethod(new ScrollingMovementMethod());

		if (isShowProgress) {
			progressbar_layout.setVisibility(View.VISIBLE);
			content_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * 設置標題
	 * 
	 * @param title
	 *            標題
	 */
	public CustomDialog setTitle(String title) {
		title_tv.setText(title);
		return this;
	}

	/**
	 * 顯示內容
	 * 
	 * @param content
	 *            提示內容
	 */
	public CustomDialog setContent(String content) {
		content_tv.setVisibility(View.VISIBLE);
		content_tv.setText(content);
		return this;
	}

	// 便於處理markdown文本
	public CustomDialog setContentMark(String content) {
		// A new Markwon instance is created on every call and renders the Markdown straight into
		// the body view.
		Markwon markwon= Markwon.create(mContext);
		content_tv.setVisibility(View.VISIBLE);
		markwon.setMarkdown(content_tv,content);
		return this;
	}

	public CustomDialog setContentPosition(int position) {
		content_tv.setGravity(position);
		return this;
	}

	// 便於點擊弄一些事件
	public CustomDialog setContent(SpannableString content) {
		content_tv.setVisibility(View.VISIBLE);
		// LinkMovementMethod is required for ClickableSpans to receive taps. The transparent
		// highlight hides the tint a tapped link would otherwise get.
		content_tv.setHighlightColor(Color.TRANSPARENT);
		content_tv.setText(content);
		content_tv.setMovementMethod(LinkMovementMethod.getInstance());
		return this;
	}

	// 便於處理HTML
	public CustomDialog setContent(Spanned content) {
		content_tv.setVisibility(View.VISIBLE);
		content_tv.setText(content);
		return this;
	}

	/**
	 * 顯示部分文字樣式
	 */
	public CustomDialog setHighLightContent(String content, int start, int end, int color) {
		content_tv.setVisibility(View.VISIBLE);
		// start and end index into content and must lie within it. EXCLUSIVE_EXCLUSIVE means only
		// the characters from start up to end-1 take the colour.
		SpannableStringBuilder ssb = new SpannableStringBuilder(content);
		ssb.setSpan(new ForegroundColorSpan(color), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		content_tv.setText(ssb);
		return this;
	}

	/**
	 * 初始化左按鈕
	 * 
	 * @param title
	 *            按鈕名稱
	 */
	public CustomDialog initLeftBtn(String title) {
		left_btn.setText(title);
		left_btn.setVisibility(View.VISIBLE);
		if (left_btn.getVisibility() == View.VISIBLE
				&& right_btn.getVisibility() == View.VISIBLE) {
		}
		return this;
	}

	public CustomDialog initLeftBtn(String title, int drawableId) {
		left_btn.setText(title);
		// -1 means keep the layout's own background.
		if (drawableId != -1)
			left_btn.setBackgroundResource(drawableId);
		left_btn.setVisibility(View.VISIBLE);
		if (left_btn.getVisibility() == View.VISIBLE
				&& right_btn.getVisibility() == View.VISIBLE) {
		}
		return this;
	}

	public CustomDialog setLeftBtnListener(View.OnClickListener listener) {
		left_btn.setOnClickListener(listener);
		return this;
	}

	/**
	 * 初始化右按鈕
	 * 
	 * @param title
	 *            按鈕名稱
	 */
	public CustomDialog initRightBtn(String title) {
		right_btn.setText(title);
		right_btn.setVisibility(View.VISIBLE);
		if (left_btn.getVisibility() == View.VISIBLE
				&& right_btn.getVisibility() == View.VISIBLE) {
		}
		return this;
	}

	/**
	 * 初始化右按鈕 帶顏色
	 */
	public CustomDialog initRightBtn(String title, int color) {
		right_btn.setText(title);
		right_btn.setVisibility(View.VISIBLE);
		// -1 means keep the layout's text colour.
		if (color != -1)
			right_btn.setTextColor(color);
		return this;
	}

	public CustomDialog setRightBtnListener(View.OnClickListener listener) {
		right_btn.setOnClickListener(listener);
		return this;
	}

	/**
	 * This dialog as the ask before a photo permission request: cancel closes it, the right
	 * button runs the given listener.
	 */
	public Dialog createPermissionDialog(Activity activity, View.OnClickListener listener) {
		setTitle("申请相册权限");
		setContent("用于选择反馈图片，需要您允许访问相册");
		initLeftBtn("取消");
		initRightBtn("去授权");
		setLeftBtnListener(view -> dismiss());
		setRightBtnListener(listener);
		return this;
	}

	@Override
	public void dismiss() {
		// Any exception from the platform dismiss is printed instead of being passed to the
		// caller, so every close path, including the left-button lambdas, can call this freely.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exposes the body view for adjustments no setter covers, such as the gravity change in
	 * showUpdateDialog.
	 */
	public TextView getContentTv() {
		return content_tv;
	}

	/**
	 * context must be an Activity, because it is cast to reach runOnUiThread. When isForce equals
	 * "1" the dialog is built non-cancelable, so neither the back key nor an outside tap closes
	 * it.
	 */
	public static void showUpdateDialog(final Context context, final String isForce, final String version, final String description) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomDialog wxLoginNoticeDialog = new CustomDialog(context, !"1".equals(isForce));

				// Html.fromHtml returns a Spanned, so the HTML overload of setContent is chosen.
				wxLoginNoticeDialog.setTitle("版本更新").setContent(Html.fromHtml(description)).initLeftBtn("取消").initRightBtn("下载")
						.setRightBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							}
						}).setLeftBtnListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
				wxLoginNoticeDialog.getContentTv().setGravity(Gravity.LEFT);
				wxLoginNoticeDialog.show();
			}
		});
	}
	/**
	 * 設置進度百分比
	 */
	public void setProgress(int progress, int total) {
		if (total != 0) {
			// Integer percentage: progress 3 of total 8 gives 300 / 8 = 37, shown as "37%". A
			// total of 0 skips the update entirely.
			progressbar.setProgress(progress * 100 / total);
			progressbar_tv.setText(progress * 100 / total + "%");
		}
	}

}
