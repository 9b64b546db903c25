/*
 * Runs an SMS login screen: initData looks up the views, turns the two bracketed titles in the
 * agreement text into tappable blue links, and routes back, get-code and login taps to onClick. A
 * get-code tap with a valid phone starts a 60-second TimeCount that locks the button and asks
 * VerifyCodeViewModel for a code. A login tap validates phone and code and requires the agreement
 * box, offering a consent dialog when it is clear, before calling login. Each view model is
 * fetched and observed once, on first use, by LoginObserver instances told apart by an int, and
 * onDestroy cancels the latest timer.
 */
package com.ralrolix.ui.activity;

import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.StringUtils;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.LoginViewModel;
import com.ralrolix.viewModel.QuestionListViewModel;
import com.ralrolix.viewModel.VerifyCodeViewModel;
import com.gyf.immersionbar.ImmersionBar;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sample_" + LoginActivity.class.getSimpleName();

    public static final int DEFAULT_VALUE = 0;

    public CheckBox agreeCheckBox;
    /**
     * Holds only the timer from the most recent get-code tap; onDestroy cancels it so its
     * callbacks stop touching getCodeButton once the activity is gone.
     */
    public TimeCount countDownTimer;
    public EditText codeEdit;
    public TextView getCodeButton;
    public TextView agreementText;
    public Button loginButton;
    public EditText phoneEdit;
    public View backButton;
    /**
     * loginViewModel and verifyCodeViewModel stay null until first use; that null test is how
     * login and onClick decide whether observers still need registering.
     */
    public LoginViewModel loginViewModel;
    public VerifyCodeViewModel verifyCodeViewModel;
    public QuestionListViewModel questionListViewModel;

    /**
     * Set from the "showBack" intent extra in initView; false when the extra is absent.
     */
    public boolean showBack;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public final ImmersionBar initImmersionBar() {
        ImmersionBar immersionBar = super.initImmersionBar();
        // transparent status and navigation bars, full screen
        immersionBar.transparentBar();
        // Lets the layout draw under the transparent system bars instead of being padded for them.
        immersionBar.fitsSystemWindows(false);
        return immersionBar;
    }

    @Override
    public final void initView() {
        // Reads backButton, so initData must already have looked that view up; the button keeps
        // its layout visibility unless the extra is true.
        showBack = getIntent().getBooleanExtra("showBack", false);
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void initData() {
        backButton = this.findViewById(R.id.back_image);
        backButton.setOnClickListener(this);

        phoneEdit = this.findViewById(R.id.edit_phone);
        codeEdit = this.findViewById(R.id.edit_code);

        loginButton = this.findViewById(R.id.button_login);
        getCodeButton = this.findViewById(R.id.text_get_code);

        agreeCheckBox = this.findViewById(R.id.check_agree);

        agreementText = this.findViewById(R.id.text_agreement);
        // The clickable ranges are searched for in the text the layout supplies, so that text must
        // contain both bracketed titles: if either is missing, indexOf returns -1 and setSpan
        // throws for the negative start.
        String textString = agreementText.getText().toString();
        SpannableString spannableString = new SpannableString(textString);

        // 创建两个单独的 NoUnderlineClickableSpan 对象
        NoUnderlineClickableSpan userAgreementClickableSpan = new NoUnderlineClickableSpan(new UserAgreementClickListener(LoginActivity.this));
        NoUnderlineClickableSpan privacyPolicyClickableSpan = new NoUnderlineClickableSpan(new PrivacyPolicyClickListener(LoginActivity.this));

        // 设置用户协议可点击部分
        int userAgreementStart = textString.indexOf("《用户服务协议》");
        // The title is 8 characters including both brackets, so the span covers the brackets too;
        // the end is exclusive, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // out of the span.
        int userAgreementEnd = userAgreementStart + "《用户服务协议》".length();
        spannableString.setSpan(userAgreementClickableSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.button_blue, null)), userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置隐私政策可点击部分
        int privacyPolicyStart = textString.indexOf("《隐私政策》");
        int privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length();
        spannableString.setSpan(privacyPolicyClickableSpan, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.button_blue, null)), privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A fully transparent highlight, so tapping a link leaves no colored box behind it.
        agreementText.setHighlightColor(0x00000000);
        // 设置 TextView 的文本
        agreementText.setText(spannableString);

        // 启用 LinkMovementMethod 以支持点击事件
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        getCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    // 自定义 ClickableSpan 类，继承自 ClickableSpan，去掉下划线
    public static class NoUnderlineClickableSpan extends ClickableSpan {
        /**
         * Called for every tap on the span; the span only forwards, so this listener decides what
         * opens.
         */
        public final View.OnClickListener listener;

        public NoUnderlineClickableSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(ds.linkColor); // 使用默认的链接颜色
            ds.setUnderlineText(false); // 去掉下划线
            ds.bgColor = 0; // 去掉点击时的背景颜色
        }
    }

    // 用户协议点击监听器
    private static class UserAgreementClickListener implements View.OnClickListener {
        private final LoginActivity activity;

        UserAgreementClickListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Passes false to openAgreement; PrivacyPolicyClickListener differs only by passing
            // true to the same call.
            UIUtils.openAgreement(activity, false);
        }
    }

    // 隐私政策点击监听器
    private static class PrivacyPolicyClickListener implements View.OnClickListener {
        private final LoginActivity activity;

        PrivacyPolicyClickListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            UIUtils.openAgreement(activity, true);
        }
    }


    @Override
    public void onClick(View v) {
        // Views are told apart by identity, since all three click listeners set in initData point
        // at this activity.
        if (v == getCodeButton) {
            if (StringUtils.isValidPhoneNumber(phoneEdit)) {
                // A fresh 60-second timer replaces the field on each valid tap; once its ticks
                // make the button unclickable, further get-code taps are ignored until onFinish
                // re-enables it.
                countDownTimer = new TimeCount();
                countDownTimer.start();
                String phone = phoneEdit.getText().toString().trim();
                // ViewModelProvider returns the same VerifyCodeViewModel for this activity, so it
                // is obtained and observed only on the first tap.
                boolean firstRequest = verifyCodeViewModel == null;
                if (firstRequest) {
                    verifyCodeViewModel = new ViewModelProvider(this).get(VerifyCodeViewModel.class);
                }
                verifyCodeViewModel.fetchVerifyCode(phone);
                if (firstRequest) {
                    // LiveData gives an observer added while the activity is active the latest
                    // value, so registering after the fetch call still delivers the first result;
                    // 0 and 1 tag the result and error observers.
                    verifyCodeViewModel.getVerifyCodeResult().observe(this, new LoginObserver(this, 0));
                    verifyCodeViewModel.getError().observe(this, new LoginObserver(this, 1));
                }
            } else {
                UIUtils.showToastOnUiThread(this, "请填写正确的手机号码");
            }
        } else if (v == loginButton) {
            // Logged on every login tap, before any validation, so failed attempts count too.
            Event.sendEvent("SMSLogin");
            String phone = phoneEdit.getText().toString().trim();
            // Checks run in the order empty phone, malformed phone, empty code, unchecked
            // agreement; the first failure shows its toast and returns without calling login.
            if (TextUtils.isEmpty(phone)) {
                UIUtils.showToastOnUiThread(this, "请填写手机号码");
                return;
            } else {
                if (!StringUtils.isValidPhoneNumber(phoneEdit)) {
                    UIUtils.showToastOnUiThread(this, "手机号码错误，请重新填写");
                    return;
                }
            }

            // Final so the dialog's confirm listener below can capture it, as it also captures
            // phone.
            final String code = codeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                UIUtils.showToastOnUiThread(this, "请填写手机验证码");
                return;
            }

            if (!agreeCheckBox.isChecked()) {
                Log.w(TAG, "showPrivacyDialog");
                // Fixed text whose spans use literal offsets: counting from 0, the agreement
                // title's opening bracket is char 8 and its closing bracket char 15, so [8,16)
                // covers it; 和 is char 16, and [17,23) covers 《隐私政策》 through char 22. Editing this
                // string means recounting these numbers.
                SpannableString spannableString = new SpannableString("我已阅读并同意，《用户服务协议》和《隐私政策》");
                // 创建两个单独的 NoUnderlineClickableSpan 对象
                NoUnderlineClickableSpan userAgreementClickableSpan = new NoUnderlineClickableSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.openAgreement(LoginActivity.this, false);
                    }
                });

                NoUnderlineClickableSpan privacyPolicyClickableSpan = new NoUnderlineClickableSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.openAgreement(LoginActivity.this, true);
                    }
                });
                spannableString.setSpan(userAgreementClickableSpan, 8, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.button_blue, null)), 8, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(privacyPolicyClickableSpan, 17, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.button_blue, null)), 17, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                CustomDialog dialog = new CustomDialog(this, false);
                dialog.setTitle("服务协议及隐私保护")
                        .initLeftBtn("不同意")
                        .setContent(spannableString)
                        .initRightBtn("确定", this.getResources().getColor(R.color.button_blue, null))
                        // 确定
                        .setRightBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Event.sendEvent("acceptTerms");
                                // Ticking the box first means a later login tap goes straight to
                                // login without this dialog.
                                agreeCheckBox.setChecked(true);
                                dialog.dismiss();
                                // Uses the phone and code captured when the dialog opened, not
                                // what the fields hold at confirm time.
                                login(phone, code);
                            }
                        })
                        // 取消
                        .setLeftBtnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining only dismisses; the box stays clear and no login
                                // happens.
                                Event.sendEvent("denyTerms");
                                dialog.dismiss();
                            }
                        })
                        .show();
                // In this branch login is reached only through the dialog's confirm button.
                return;
            }
            login(phone, code);
        } else if (backButton == v) {
            this.finish();
        }
    }

    /**
     * Expects validated input; both calls in onClick come only after the phone and code checks
     * pass, one after the agreement check and one from the consent dialog.
     */
    public final void login(String phone, String code) {
        // ViewModelProvider keeps one LoginViewModel per activity, so observers are added only on
        // the first call; adding new LoginObserver instances on every call would stack duplicates
        // and handle each result several times.
        boolean firstLogin = loginViewModel == null;
        if (firstLogin) {
            loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        }
        loginViewModel.fetchLogin(phone, code);

        if (firstLogin) {
            loginViewModel.getLoginResult().observe(this, new LoginObserver(this, 2));
            loginViewModel.getError().observe(this, new LoginObserver(this, 3));
        }
    }

    /**
     * 定义一个倒计时的内部类
     */
    public class TimeCount extends CountDownTimer {
        public TimeCount() {
            // 60 000 ms in total with a tick every 1000 ms, so the label counts down in whole
            // seconds before onFinish.
            super(1 * 60 * 1000, 1000);
        }

        @Override
        public void onFinish() {
            getCodeButton.setText("获取验证码");
            // Restores clickability and the blue color that onTick replaced with gray.
            getCodeButton.setClickable(true);
            getCodeButton.setTextColor(getColor(R.color.button_blue));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: with 59 400 ms left the label reads "59s后重发".
            getCodeButton.setText(millisUntilFinished / 1000 + "s后重发");
            getCodeButton.setClickable(false);
            getCodeButton.setTextColor(getColor(R.color.gray));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Null when get-code was never tapped with a valid number; only the latest timer is
        // cancelled.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

}
