/*
 * One-tap login screen that uses the number the GY SDK fetched in advance. initData binds the
 * views and builds the agreement line with clickable links. initView then fills in the number and
 * operator from the serialized pre-login GYResponse in the intent, and closes the screen when that
 * response or the SDK's cached pre-login result isn't valid. Pressing the login button, once the
 * agreement is accepted (through a dialog if needed), calls GYManager.login with a
 * GyLoginCallback, which exchanges the SDK token at the server through GtHttpClient.
 * handleLoginResult then either stores the session and opens ChatActivity, or shows a tip and
 * switches to LoginActivity; both branches finish this activity.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;
import com.g.gysdk.GyPreloginResult;
import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.net.ServerInterceptor;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.PhoneInfoUtils;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.viewModel.KnowledgeCountViewModel;
import com.getui.gs.sdk.GsManager;
import com.getui.gtc.base.http.Call;
import com.getui.gtc.base.http.GtHttpClient;
import com.getui.gtc.base.http.MediaType;
import com.getui.gtc.base.http.Request;
import com.getui.gtc.base.http.RequestBody;
import com.getui.gtc.base.http.Response;
import com.gyf.immersionbar.ImmersionBar;

import org.json.JSONObject;

public class GyLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * View references set in initData; initView and onClick read them, so initData has to run
     * first.
     */
    public TextView phoneNumberText;
    public TextView operatorText;
    public Button oneClickLoginButton;
    public Button otherPhoneButton;
    public CheckBox agreementCheckBox;
    public TextView privacyText;

    @Override
    public final void initData() {
        phoneNumberText = findViewById(R.id.phoneNumber);
        operatorText = findViewById(R.id.operator);
        
        oneClickLoginButton = findViewById(R.id.btnLogin1);
        oneClickLoginButton.setOnClickListener(this);
        otherPhoneButton = findViewById(R.id.btnLogin2);
        otherPhoneButton.setOnClickListener(this);

        agreementCheckBox = findViewById(R.id.cbAgreement);
        privacyText = findViewById(R.id.tvPrivacy);
        // 设置行间距
        privacyText.setLineSpacing(8, 1);

        // 去除ClickableSpan选中状态的背景颜色（灰色）
        privacyText.setHighlightColor(Color.TRANSPARENT);

        // 确保TextView可点击
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // The same cached pre-login result that initView checks for validity; its privacy name and
        // URL become the first link.
        GyPreloginResult preLoginResult = GYManager.getInstance().getPreLoginResult();

        // Cleared first so the text consists only of the appends below: the lead-in, the SDK
        // agreement, the user agreement, the privacy policy and the closing sentence.
        privacyText.setText("");

        privacyText.append("登录即认可");
        // 添加三个不同的可点击部分
        SpannableString appendString = createPrivacySpan(preLoginResult.getPrivacyName(), preLoginResult.getPrivacyUrl(), false);
        privacyText.append(appendString);

        privacyText.append("、");
        appendString = createPrivacySpan("《用户服务协议》", "https://m.lumo.example/provision.html", true);
        privacyText.append(appendString);

        privacyText.append("和");

        appendString = createPrivacySpan("《隐私政策》", "https://m.lumo.example/privacy.html", true);
        privacyText.append(appendString);

        privacyText.append("并使⽤本机号码登录");

    }


    /**
     * Shared end point for every login outcome. Only a JSON body whose code is 0 counts as
     * success: data.token and data.userInfo.uid are stored under loginToken and uid, the uid goes
     * to GsManager, a knowledge-count fetch starts, ChatActivity opens and this screen finishes. A
     * null body, a missing or non-zero code (optInt gives -1), or any parse error falls through to
     * the tip toast and LoginActivity.
     */
    public static void handleLoginResult(GyLoginActivity activity, String tips, String loginResult){
        try {
            if (loginResult!=null) {
                JSONObject jsonObject = new JSONObject(loginResult);
                int code = jsonObject.optInt("code", -1);
                if (code == 0) {
                    Event.sendEvent("oneClickLoginSuccess");
                    //成功 提示 跳转
                    JSONObject data = jsonObject.getJSONObject("data");

                    JSONObject userInfo = data.getJSONObject("userInfo");
                    String loginToken = data.getString("token");
                    MmkvManager.getInstance().putString("loginToken", loginToken);
                    MmkvManager.getInstance().putString("uid", userInfo.getString("uid"));
                    GsManager.getInstance().setUserId(userInfo.optString("uid"));
                    KnowledgeCountViewModel knowledgeCountViewModel = new ViewModelProvider(activity).get(KnowledgeCountViewModel.class);
                    knowledgeCountViewModel.fetchKnowledgeCount();
                    ChatActivity.startChat(activity, null, false);
                    // Toasts go through showToastOnUiThread because this method is also reached
                    // from the HTTP client's callbacks.
                    UIUtils.showToastOnUiThread(activity, "登录成功");
                    activity.finish();
                    // The return skips the fallback below; without it a successful login would
                    // also toast the tip and open LoginActivity.
                    return;
                }
            }

        }catch (Throwable e){

            Log.d("lumo_GYLoginActivity", "loginResult", e);

        }
        UIUtils.showToastOnUiThread(activity, tips);
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Receives the SDK login result for one activity. On success it turns the SDK token into a
     * server login request; on any failure it calls handleLoginResult with a fallback tip.
     */
    private static class GyLoginCallback implements GyCallBack {

        private final GyLoginActivity activity;

        private GyLoginCallback(GyLoginActivity activity){
            this.activity = activity;
        }

        @Override
        public void onSuccess(GYResponse gyResponse) {
            // The message is JSON carrying data.token and data.expiredTime; getString and getLong
            // throw if either is absent, which sends the flow to the catch below.
            String preLoginResult = gyResponse.getMsg();
            try{
                JSONObject jsonObject = new JSONObject(preLoginResult);
                JSONObject data = jsonObject.getJSONObject("data");
                String token = data.getString("token");
                long expireTime = data.getLong("expiredTime");

                // Device details are sent as Base64 of this JSON; NO_WRAP keeps the encoding on
                // one line, with no newlines inside the request value.
                JSONObject deviceProperty = new JSONObject();
                deviceProperty.put("oaid", PhoneInfoUtils.getPhoneInfoSecondary());
                deviceProperty.put("androidId", PhoneInfoUtils.getPhoneInfo());
                deviceProperty.put("os", "Android");
                deviceProperty.put("gtcid", gyResponse.getGyuid());
                String base64 = Base64.encodeToString(deviceProperty.toString().getBytes(), Base64.NO_WRAP);

                // The body carries the SDK's gyuid and token plus the encoded device blob above.
                JSONObject request = new JSONObject();
                request.put("gyuid", gyResponse.getGyuid());
                request.put("token", token);
                request.put("device", base64);


                String url = "https://api.lumo.example/lumo/api/ump/user/login_by_gy";
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                Request request1 = new Request.Builder()
                        .url(ServerInterceptor.reroute(url))
                        .body(RequestBody.create(JSON, request.toString()))
                        .method("POST")
                        .build();

                GtHttpClient client = new GtHttpClient.Builder()
                        .build();

                // enqueue returns at once; the outcome arrives in one of the two callbacks, and
                // each path in them ends in handleLoginResult.
                client.newCall(request1).enqueue(new Call.Callback() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        Log.e("GY", "parse preLogin", e);
                        GyLoginActivity.handleLoginResult(activity, "登录失败，切换至短信登录", null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        String loginResult = "";
                        try {
                            // Any HTTP status is passed on; only the code field in the body
                            // decides success.
                            loginResult = response.body().string();
                            GyLoginActivity.handleLoginResult(activity, "登录失败，切换至短信登录", loginResult);
                            Log.d("lumo_GYLoginActivity", "login response received");
                        } catch (Throwable e) {
                            Log.d("lumo_GYLoginActivity", "login", e);
                            GyLoginActivity.handleLoginResult(activity, "登录失败，切换至短信登录", null);
                        }
                    }


                });




            }catch (Exception e){
                Log.e("GY", "parse preLogin", e);
                // Reached when parsing the SDK message or building the request fails, before any
                // network call.
                GyLoginActivity.handleLoginResult(activity, "一键登录异常", null);
            }
        }

        @Override
        public void onFailed(GYResponse gyResponse) {
            // A failure reported by the SDK goes straight to the fallback with its own tip.
            GyLoginActivity.handleLoginResult(activity, "一键登录失败", null);
        }
    }


    @Override
    public final ImmersionBar initImmersionBar() {
        // 状态栏透明
        ImmersionBar bar = super.initImmersionBar();
        // Transparent bars with fitsSystemWindows off let the layout draw under the status bar.
        bar.transparentBar();
        bar.fitsSystemWindows(false);
        return bar;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_gy_login;
    }

    @Override
    public final void initView() {
        try {
            Intent intent = getIntent();
            // The pre-login response arrives as a Serializable extra; without it, or once the SDK
            // no longer reports a valid pre-login result, the screen closes right away.
            GYResponse gyResponse = (GYResponse)intent.getSerializableExtra("preLoginResponse");
            boolean preLoginResultValid = GYManager.getInstance().isPreLoginResultValid();
            if (!preLoginResultValid || gyResponse == null){
                finish();
                return;
            }

            String operator = gyResponse.getOperator();


            String operatorDesc = "";
            // An operator code other than the three listed leaves the operator line empty.
            switch (operator) {
                case "CM":
                    operatorDesc = "由中国移动提供认证服务";
                    break;
                case "CT":
                    operatorDesc = "由中国电信提供认证服务";
                    break;
                case "CU":
                    operatorDesc = "由中国联通提供认证服务";
                    break;
            }



            // The message JSON holds the number shown to the user under key number; any failure in
            // this method is only logged and leaves the views as the layout defines them.
            JSONObject data = new JSONObject(gyResponse.getMsg());
            String number = data.getString("number");
            phoneNumberText.setText(number);
            operatorText.setText(operatorDesc);
        }catch (Exception e){
            Log.e("lumo_GYLoginActivity", "login page error", e);

        }
    }

    @Override
    public void onClick(View v) {
        if (v == oneClickLoginButton) {
            Event.sendEvent("oneClickLogin");
            // Login needs the agreement box to be ticked; otherwise a dialog lists the same three
            // documents, and the login call moves into its confirm button.
            if (!agreementCheckBox.isChecked()){
                GyPreloginResult preLoginResult = GYManager.getInstance().getPreLoginResult();
                String privacy = "《" + preLoginResult.getPrivacyName() + "》";
                // 完整隐私政策文本
                String fullText = "我已阅读并同意，" + privacy + "、"
                        + "《用户服务协议》"
                        + "和"
                        + "《隐私政策》";

                // 创建SpannableString
                SpannableString spannable = new SpannableString(fullText);


                // 为"《用户服务协议》"添加点击效果
                NoUnderlineClickableSpan userAgreementSpan = new NoUnderlineClickableSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.openAgreement(GyLoginActivity.this, false);
                    }
                });
                // 为"《隐私政策》"添加点击效果
                NoUnderlineClickableSpan privacySpan = new NoUnderlineClickableSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.openAgreement(GyLoginActivity.this, true);
                    }
                });
                // 为"《XXX》"添加点击效果
                NoUnderlineClickableSpan requiredSpan = new NoUnderlineClickableSpan(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GyPreloginResult preLoginResult11 = preLoginResult;
                        String link = preLoginResult11.getPrivacyUrl();
                        String privacyName = preLoginResult11.getPrivacyName();
                        UIUtils.openWebPage(GyLoginActivity.this, link, privacyName);
                    }
                });

                // Each title gets a click span and a mainColor span over the same range, found by
                // its first occurrence in fullText; the end index is start plus title length,
                // exclusive.
                int startIndex = fullText.indexOf(privacy);
                int endIndex = startIndex + privacy.length();
                spannable.setSpan(requiredSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainColor, null)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                startIndex = fullText.indexOf("《用户服务协议》");
                endIndex = startIndex + "《用户服务协议》".length();
                spannable.setSpan(userAgreementSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainColor, null)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                startIndex = fullText.indexOf("《隐私政策》");
                endIndex = startIndex + "《隐私政策》".length();
                spannable.setSpan(privacySpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mainColor, null)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                CustomDialog dialog = new CustomDialog(this, false);
                // Confirming ticks the box, so a later tap skips the dialog, then starts the same
                // login as the direct path.
                dialog.setTitle("服务协议及隐私保护").initLeftBtn("不同意").setContent(spannable).initRightBtn("确定", getResources().getColor(R.color.mainColor, null)).setRightBtnListener(v1 -> {
                    Event.sendEvent("acceptTerms");
                    agreementCheckBox.setChecked(true);
                    dialog.dismiss();
                    oneClickLoginButton.setEnabled(false);
                    // Same call as the direct path: 8000 as the first argument and a fresh
                    // callback bound to this activity.
                    GYManager.getInstance().login(8000, null, new GyLoginCallback(this));
                }).setLeftBtnListener(v1 -> {
                    Event.sendEvent("denyTerms");
                    dialog.dismiss();
                }).show();
                return;
            }
            // Disabled before login so repeated taps don't start parallel logins; this class never
            // enables it again, since handleLoginResult finishes the screen in both branches.
            oneClickLoginButton.setEnabled(false);
            GYManager.getInstance().login(8000, null, new GyLoginCallback(this));
        } else if (v == otherPhoneButton) {
            Event.sendEvent("otherPhoneLogin");
            // Opens LoginActivity with showBack true and, unlike the login paths, does not finish
            // this screen.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("showBack", true);
            startActivity(intent);
        }
    }

    /**
     * 创建隐私政策SpannableString
     * @param text 显示文本
     * @param url 跳转链接
     * @param omitTitle 为 true 时不传 WebView 标题
     * @return SpannableString
     */
    public final SpannableString createPrivacySpan(String text, String url, boolean omitTitle) {
        // The whole text becomes one clickable span, drawn in a fixed blue without underline; with
        // omitTitle true the page opens with an empty title, otherwise the link text becomes the
        // title.
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String t = omitTitle ? "" : text;
                UIUtils.openWebPage(GyLoginActivity.this, url, t);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                try{
                    int color = Color.parseColor("#3973FF");

                    ds.setColor(color);
                    ds.setUnderlineText(false); // 不显示下划线
                }catch (Throwable e){
                    e.printStackTrace();

                }
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spannableString;
    }

    /**
     * 自定义ClickableSpan，去除选中时的灰色背景
     */
    public static class NoUnderlineClickableSpan extends ClickableSpan {

        /**
         * Click target supplied by the caller; onClick forwards the widget to it unchanged.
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
        public void updateDrawState(TextPaint ds) {
            // Draws in the paint's link color with no underline, and bgColor 0 removes any
            // background behind the span.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false); // 不显示下划线
            ds.bgColor = 0;
        }
    }

}
