// Stand-in for the Getui one-click sign-in SDK's GYManager (com.g.gysdk): reads the SIM, no carrier gateway.
package com.g.gysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Every callback runs at once on the calling thread, and the timeout arguments are ignored,
 * whereas the Getui SDK answers asynchronously within the given timeout. Here the login token is a
 * random hex string made on the device, so the carrier never issued it.
 */
public class GYManager {
    /** How long a pre-login result, and the token a login gives, stays valid. */
    private static final long VALIDITY_MS = 2 * 60 * 1000;

    private static final GYManager INSTANCE = new GYManager();

    private GyConfig config;
    private String gyuid;
    private GYResponse preLoginResponse;
    private GyPreloginResult preLoginResult;
    private long preLoginExpiry;

    private GYManager() {
    }

    public static GYManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the device a gyuid (kept in the app's preferences) and reports it to the config's
     * callback.
     */
    public void init(GyConfig gyConfig) {
        GyCallBack callBack;
        String id;
        synchronized (this) {
            config = gyConfig;
            SharedPreferences prefs = gyConfig.context.getSharedPreferences("getui_gy", Context.MODE_PRIVATE);
            gyuid = prefs.getString("gyuid", null);
            if (gyuid == null) {
                gyuid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("gyuid", gyuid).apply();
            }
            callBack = gyConfig.callBack;
            id = gyuid;
        }
        if (callBack != null) {
            callBack.onSuccess(new GYResponse(true, id, null, message(0, "init success")));
        }
    }

    /**
     * Pre-login: takes the carrier from the SIM and the masked number from the line's number.
     * Fails without init, a known carrier or a number. msg holds {"number": masked number}.
     */
    public void ePreLogin(int timeout, GyCallBack callBack) {
        GYResponse result;
        synchronized (this) {
            if (config == null) {
                result = new GYResponse(false, null, null, message(-1, "not initialized"));
            } else if (config.preLoginUseCache && isPreLoginResultValid()) {
                result = preLoginResponse;
            } else {
                result = readSim();
            }
        }
        if (result.success) {
            callBack.onSuccess(result);
        } else {
            callBack.onFailed(result);
        }
    }

    private GYResponse readSim() {
        TelephonyManager tm = (TelephonyManager) config.context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = null;
        String number = null;
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            operator = operatorOf(tm.getSimOperator());
            try {
                number = tm.getLine1Number();
            } catch (SecurityException e) {
                number = null;
            }
        }
        if (operator == null) {
            return new GYResponse(false, gyuid, null, message(-2, "no supported carrier SIM"));
        }
        if (number != null && number.startsWith("+86")) {
            number = number.substring(3);
        }
        if (TextUtils.isEmpty(number) || number.length() < 7) {
            return new GYResponse(false, gyuid, operator, message(-3, "phone number unavailable"));
        }
        String masked = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
        JSONObject msg = new JSONObject();
        try {
            msg.put("number", masked);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preLoginResponse = new GYResponse(true, gyuid, operator, msg.toString());
        preLoginResult = carrierTerms(operator);
        preLoginExpiry = System.currentTimeMillis() + VALIDITY_MS;
        return preLoginResponse;
    }

    private static String operatorOf(String mccMnc) {
        if (mccMnc == null) {
            return null;
        }
        switch (mccMnc) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CM";
            case "46001": case "46006": case "46009":
                return "CU";
            case "46003": case "46005": case "46011":
                return "CT";
            default:
                return null;
        }
    }

    private static GyPreloginResult carrierTerms(String operator) {
        switch (operator) {
            case "CM":
                return new GyPreloginResult("中国移动认证服务条款", "https://wap.cmpassport.com/resources/html/contract.html");
            case "CU":
                return new GyPreloginResult("联通统一认证服务条款", "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true");
            default:
                return new GyPreloginResult("天翼账号服务与隐私协议", "https://e.189.cn/sdk/agreement/detail.do?hidetop=true");
        }
    }

    public synchronized GyPreloginResult getPreLoginResult() {
        return preLoginResult;
    }

    public synchronized boolean isPreLoginResultValid() {
        return preLoginResponse != null && System.currentTimeMillis() < preLoginExpiry;
    }

    /**
     * Login after a valid pre-login: msg holds {"data": {"token", "expiredTime"}} for the app
     * server to check. The pre-login is used up.
     */
    public void login(int timeout, Object uiConfig, GyCallBack callBack) {
        GYResponse result;
        synchronized (this) {
            if (!isPreLoginResultValid()) {
                result = new GYResponse(false, gyuid, null, message(-4, "pre-login missing or expired"));
            } else {
                JSONObject msg = new JSONObject();
                try {
                    JSONObject data = new JSONObject();
                    data.put("token", UUID.randomUUID().toString().replace("-", ""));
                    data.put("expiredTime", System.currentTimeMillis() + VALIDITY_MS);
                    msg.put("data", data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                result = new GYResponse(true, gyuid, preLoginResponse.getOperator(), msg.toString());
                preLoginResponse = null;
            }
        }
        if (result.success) {
            callBack.onSuccess(result);
        } else {
            callBack.onFailed(result);
        }
    }

    private static String message(int code, String text) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("code", code);
            msg.put("msg", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return msg.toString();
    }
}
