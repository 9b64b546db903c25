/*
 * Splash screen that gates startup on a stored privacy-consent flag. initView calls
 * checkPrivacyAndStart, which either shows a consent dialog or, once the flag is set, initializes
 * the crash, push, identity, login, config and X5 web SDKs. Accepting the dialog writes the flag
 * and re-enters checkPrivacyAndStart, so both paths end in the same initialization, while
 * declining ends the process. With a non-empty stored loginToken it also starts the question-list
 * and knowledge-count fetches before observing a version check. If setting up the version check
 * throws, scheduleJump starts a delayed JumpConsumer callback whose subscription is cleared in
 * onDestroy.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;
import com.g.gysdk.GyConfig;
import com.ralrolix.R;
import com.ralrolix.manager.ConfigManager;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.OneIdUtils;
import com.ralrolix.viewModel.CheckAppVersionViewModel;
import com.ralrolix.viewModel.KnowledgeCountViewModel;
import com.ralrolix.viewModel.QuestionListViewModel;
import com.getui.gs.sdk.GsManager;
import com.getui.gs.sdk.IGtcIdCallback;
import com.igexin.sdk.PushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.sdk.QbSdk;

import handlers.ConfigConsumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    private static final String TAG = "SplashActivity";

    /**
     * Holds the timer started by scheduleJump; it stays null unless scheduleJump has run, which is
     * why onDestroy checks it before clearing.
     */
    public CompositeDisposable jumpDisposable;
    /**
     * Only assigned in the pre-login success callback, so it stays null if pre-login fails or has
     * not answered yet.
     */
    public GYResponse gyResponse;

    public QuestionListViewModel questionListViewModel;

    /**
     * Stored login token read in checkPrivacyAndStart; whether it is empty decides the logged-in
     * fetches and the delay used by scheduleJump.
     */
    public String token;


    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (jumpDisposable != null) {
            jumpDisposable.clear();
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public final void initView() {
        checkPrivacyAndStart(); // Start checking privacy and initializing SDKs
    }

    @Override
    public final void initData() {
    }

    public final void scheduleJump() {
        // TextUtils.isEmpty treats null as empty, so a missing token waits 800 ms and any
        // non-empty token, e.g. "abc", waits 2000 ms.
        long delay = TextUtils.isEmpty(token) ? 800 : 2000;
        // Each call creates a new container, so onDestroy clears the subscription from the latest
        // call.
        jumpDisposable = new CompositeDisposable();
        // The timer emits once after the delay, and observeOn delivers it on the main thread, so
        // JumpConsumer runs on the UI thread; any error goes to ErrorConsumer.
        jumpDisposable.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new JumpConsumer(this, 1),
                        new ErrorConsumer(2)
                )
        );
    }

    public final void checkPrivacyAndStart() {
        MMKV mmkv = MmkvManager.getInstance().mmkv;
        // Any failure while reading, including a null mmkv, leaves consent as false and leads to
        // the dialog branch.
        boolean isPrivacyAccepted = false;
        try {
            isPrivacyAccepted = mmkv.decodeBool("privacy", false);
        } catch (Throwable e) {
            // 读取失败时视为未同意
        }

        // All SDK setup below runs only in this branch, that is, after consent has been stored.
        if (isPrivacyAccepted) {
            // Privacy policy has been accepted, proceed with initialization
            OneIdUtils.initialize2(getApplicationContext());

            CrashReport.initCrashReport(getApplicationContext());

            PushManager.getInstance().initialize(this);

            // 在 Android 的 Application 或 Activity 中调用 preInit 方法
            GsManager.getInstance().preInit(this);

            // 在 Android 的 Application 或 Activity 中调用 init 方法
            GsManager.getInstance().init(this);

            // The callback only logs the id; nothing here keeps it.
            GsManager.getInstance().setGtcIdCallback(new IGtcIdCallback() {
                @Override
                public void onGetGtcId(String gtcId) {
                    // 返回 gtcid
                    Log.d(TAG, "onGetGtcId: " + gtcId);
                }
            });

            // Built with both debug flags off and pre-login caching on; its callback only logs the
            // init result.
            GyConfig gyConfig = GyConfig.with(getApplicationContext())
                    .debug(false)
                    .eLoginDebug(false)
                    .preLoginUseCache(true)
                    .callBack(new GyCallBack() {
                        @Override
                        public void onSuccess(GYResponse response) {
                            Log.d(TAG, "GY init success: " + response); // 获取初始化结果
                        }

                        @Override
                        public void onFailed(GYResponse response) {
                            Log.d(TAG, "GY init failed: " + response); // 获取初始化结果
                        }
                    })
                    .build();
            //初始化GY
            GYManager.getInstance().init(gyConfig);

            //预取号
            GYManager.getInstance().ePreLogin(8000, new GyCallBack() {
                @Override
                public void onSuccess(GYResponse response) {
                    Log.d(TAG, "GY prelogin success:" + response);
                    // Keeps the successful pre-login response on the activity for later use.
                    gyResponse = response;
                }

                @Override
                public void onFailed(GYResponse response) {
                    Log.e(TAG, "GY prelogin failed:" + response);
                }
            });


            // The returned instance is discarded; only the call itself happens before the static
            // configParam is read.
            ConfigManager.getInstance();
            // Runs on the io scheduler with no observeOn, so the ConfigConsumer callbacks run off
            // the main thread; this subscription is not added to jumpDisposable, so onDestroy does
            // not cancel it.
            HttpApiService.getConfig(ConfigManager.configParam)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ConfigConsumer(0), new ConfigConsumer(1));

            // Both callbacks are empty, so startup does not wait for the X5 kernel to finish.
            QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean arg0) {
                    // x5內核初始化完成的回调
                }

                @Override
                public void onCoreInitFinished() {

                }

            });


            // A null or empty token skips the question-list refresh.
            token = MmkvManager.getInstance().getString("loginToken");
            Log.d(TAG, "token = " + token);
            //已登录时刷新问题列表
            if (!TextUtils.isEmpty(token)) {

                // The ViewModel is scoped to this activity; the fetch is started before the
                // observer is attached.
                questionListViewModel = new ViewModelProvider(this).get(QuestionListViewModel.class);

                questionListViewModel.fetchQuestionList();

                questionListViewModel.getQuestionList().observe(this, new QuestionListObserver(1));
            }

            token = MmkvManager.getInstance().getString("loginToken");
            Log.d(TAG, "token = " + token);
            //已登录时获取知识数量
            if (!TextUtils.isEmpty(token)) {

                // Only the fetch is started here; its result is not observed in this activity.
                KnowledgeCountViewModel viewModel = new ViewModelProvider(this).get(KnowledgeCountViewModel.class);

                viewModel.fetchKnowledgeCount();
            }


            // Only exceptions thrown while setting up the check fall back to scheduleJump; results
            // and errors reported later go to the two VersionCheckObserver instances.
            try {

                CheckAppVersionViewModel viewModel = new ViewModelProvider(this).get(CheckAppVersionViewModel.class);
                viewModel.checkAppVersion();

                viewModel.getUpdateResult().observe(this, new VersionCheckObserver(this, 0));
                viewModel.getError().observe(this, new VersionCheckObserver(this, 1));

            } catch (Throwable e) {
                //发生异常直接跳转
                scheduleJump();

                Log.e(TAG, e.getMessage());
            }

        } else {
            // Show privacy policy dialog
            Log.w(TAG, "showPrivacyDialog");
            // The span ranges below are fixed character offsets into this text: 22 to 30 covers
            // the first bracketed agreement title and 31 to 37 the second. Rewording anything
            // before them moves the links onto the wrong characters.
            String content = "在您使用服务之前，请您务必审慎阅读、充分理解《用户服务协议》和《隐私政策》各条款。我们将按照您同意的条款使用您的个人信息，以便为您提供服务。您可以在“设置”中查看、变更、删除个人信息并管理您的授权。请确认是否同意并继续";
            SpannableString spannableString = new SpannableString(content);
            // Each link opens WebViewActivity with only a url extra and no title.
            NoUnderlineClickableSpan userAgreement = new NoUnderlineClickableSpan(v -> {
                Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://m.lumen.example/provision.html");
                startActivity(intent);
            });
            NoUnderlineClickableSpan privacyPolicy = new NoUnderlineClickableSpan(v -> {
                Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://m.lumen.example/privacy.html");
                startActivity(intent);
            });
            spannableString.setSpan(userAgreement, 22, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color, null)), 22, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(privacyPolicy, 31, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color, null)), 31, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            CustomDialog dialog = new CustomDialog(this, false);
            // Both buttons dismiss the dialog first; the right one accepts and the left one
            // declines.
            dialog.setTitle("欢迎使用个知").initLeftBtn("不同意").setContent(spannableString).initRightBtn("同意并继续", getResources().getColor(R.color.main_color, null)).setRightBtnListener(
                    v -> {
                        dialog.dismiss();
                        //记录已同意隐私政策
                        MMKV store = MmkvManager.getInstance().mmkv;
                        // If the store is null, the flag is not saved, so the recursive
                        // checkPrivacyAndStart call reads false again and shows the dialog again.
                        if (store != null) {
                            store.encode("privacy", true);
                        }
                        checkPrivacyAndStart(); // Recheck and start initialization
                    }).setLeftBtnListener(v -> {
                dialog.dismiss();
                // Declining ends the whole process rather than only finishing this activity.
                System.exit(0);
            }).show();
        }
    }

    /**
     * Clickable span that forwards clicks to the supplied listener and draws its text in the
     * paint's link colour with no underline.
     */
    public static class NoUnderlineClickableSpan extends ClickableSpan {
        public final View.OnClickListener clickListener;

        // 构造函数，接受一个点击事件回调
        public NoUnderlineClickableSpan(View.OnClickListener l) {
            this.clickListener = l;
        }

        @Override
        public final void onClick(View widget) {
            // 处理点击事件
            clickListener.onClick(widget);
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            // 设置文本颜色和无下划线
            ds.setColor(ds.linkColor); // 链接颜色
            ds.setUnderlineText(false); // 去掉下划线
            // Zero makes the span background transparent.
            ds.bgColor = 0; // 去掉背景颜色
        }
    }
}
