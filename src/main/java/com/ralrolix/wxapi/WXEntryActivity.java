/*
 * Handles WeChat callbacks by passing each intent to the shared IWXAPI, which calls back onReq or
 * onResp. onReq handles messages opened from WeChat: it saves the share id from their ext JSON and
 * reopens the chat or splash screen. onResp sends login results to handleAuthResponse, which
 * forwards the auth code to the activity named in the request state. Mini program results carrying
 * files go to an active chat. Every onResp path, and each handled onReq, closes the activity
 * without a transition animation.
 */
package com.ralrolix.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ralrolix.log.Event;
import com.ralrolix.ui.activity.BaseActivity;
import com.ralrolix.ui.activity.ChatActivity;
import com.ralrolix.ui.activity.SplashActivity;
import com.ralrolix.utils.SchemeHelper;
import com.ralrolix.utils.WechatUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    public static final String TAG = "WXEntryActivity";
    /**
     * Intent extra key under which the raw ext JSON is passed to ChatActivity as a char array.
     */
    public static String WX_FILE_RESPONSE = "WX_FILE_RESPONSE";

    private IWXAPI api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // api must be assigned before handleIntent; onNewIntent reuses it and so relies on
        // onCreate having run first.
        api = WechatUtils.getApi(this);
        Intent intent = getIntent();
        api.handleIntent(intent, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent before it is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
        Log.e(TAG, "onNewIntent");
    }


    /**
     * Ignores any response that is not a SendAuth.Resp. Cancel, denial and all other error codes
     * each send the same two failure events and show a toast naming the case.
     */
    private void handleAuthResponse(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            Log.d(TAG, "login result : " + authResp.errCode + "===" + authResp.state);
            switch (authResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Event.sendEvent("wechatLoginAuthSuccess");
                    String code = authResp.code;
                    Log.d(TAG, "===code:" + code);
                    String state = authResp.state;
                    Intent intent = new Intent();
                    // state is used as the target class name, so the login request must put an
                    // activity's full class name in state. A name with no matching activity in
                    // this package makes startActivity throw.
                    intent.setClassName(this, state);
                    intent.putExtra("code", code);
                    intent.putExtra("flag", "wechat_login");
                    startActivity(intent);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Event.sendEvent("wechatLoginAuthFail");
                    Event.sendEvent("wechatLoginFail");
                    Log.d(TAG, "===用户取消");
                    Toast.makeText(this, "用户取消登录", Toast.LENGTH_SHORT).show();

                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Event.sendEvent("wechatLoginAuthFail");
                    Event.sendEvent("wechatLoginFail");
                    Log.d(TAG, "===用户拒绝");
                    Toast.makeText(this, "授权被拒绝", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Event.sendEvent("wechatLoginAuthFail");
                    Event.sendEvent("wechatLoginFail");
                    Log.d(TAG, "===其他错误");
                    Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq===" + baseReq.getType());
        // Only ShowMessageFromWX requests of the show-message type are handled; any other request
        // is just logged and the activity stays open.
        if (baseReq instanceof ShowMessageFromWX.Req) {
            if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
                ShowMessageFromWX.Req m = (ShowMessageFromWX.Req) baseReq;
                String messageExt = m.message.messageExt;
                Log.d(TAG, "onReq 222==" + messageExt);
                //读取微信消息中携带的分享id
                try{
                    JSONObject obj = new JSONObject(messageExt);
                    String sid = obj.getString("sid");
                    Log.d("SchemeHelper", "readSharedIdFromWechat: " + sid);
                    SchemeHelper.shareId = sid;
                } catch ( Exception e){
                    e.printStackTrace();
                }
                // An active ChatActivity is reused directly; otherwise the splash screen starts
                // the app.
                if(ChatActivity.active){
                    ChatActivity.startChat(WXEntryActivity.this, null, false);
                } else {
                    startActivity(new Intent(this, SplashActivity.class));
                }
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp===" + baseResp.getType());
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                //登录回调
                handleAuthResponse(baseResp);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                //小程序回调关闭界面
                WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
                String extMsg = resp.extMsg;
                // A null or empty extMsg makes Gson return null, which is treated as having no
                // where value.
                WxFileResponse wxFileResponse = new Gson().fromJson(extMsg, WxFileResponse.class);
                String where = wxFileResponse == null ? null : wxFileResponse.getWhere();
                // "wxFile" passes the raw JSON to an active ChatActivity both as a char array and
                // as sessionData; with no active chat the activity finishes and returns early.
                if ("wxFile".equals(where)) {
                    if (ChatActivity.active) {
                        Intent intent = new Intent(WXEntryActivity.this, ChatActivity.class);
                        intent.putExtra(WX_FILE_RESPONSE, extMsg.toCharArray());
                        intent.putExtra("sessionData", extMsg);
                        startActivity(intent);
                        Log.w(TAG, "===" + resp.extMsg + "++++++" + "baseResp.getType()" + baseResp.getType());
                    } else {
                        Log.d(TAG, "===init=false");
                        finish();
                        return;
                    }
                } else if ("main".equals(where)) {
                    finish();
                }

                break;
        }
        // Reached by every response type except the early return, so the activity closes after
        // each response.
        overridePendingTransition(0, 0);
        finish();
    }

}
