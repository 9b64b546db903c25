/*
 * Holds app-wide identity and configuration in static fields, filled by init from GsConfig,
 * manifest metadata read through com.getui.gs.h.d and the push SDK, then read through getters that
 * turn null into an empty string. init must run before the getters return real values; until then
 * the string getters give their empty defaults and getVersionCode gives -1. init also registers
 * the built-in server host lists with ServerManager and can replace the default public key and app
 * key from metadata. The client id, push config and server config come from setClientId or from
 * e_2 lookups made at call time.
 */
package com.getui.gs.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.getui.gs.b.e_2;
import com.getui.gs.ias.core.GsConfig;
import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.server.ServerManager;
import com.igexin.sdk.PushManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * GS AppId/AppKey/VersionName等信息统一管理
 *
 */
public final class GsAppInfo {
    /**
     * Only an application context is stored here, by setContext or init, so this static reference
     * never holds an activity.
     */
    private static Context appContext;
    //默认公钥
    private static String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9PkwyShdEmTYQE+KFGBlkzQLIzZlsHsltb6ROW96w18U+YTBcoQ6cDxKMHc1c1fbqHM2b2LRrC9q78ZaC4MeYXzFRl2MYU3d+0Qz++xiv31Y+idvmHUN2MXrmo5cfvuwI65t6F883fehNstbdCW2QFDS3jXkrY4DinRf4VGokdwIDAQAB";
    private static String appKey = "YOUR_IAS_APP_KEY";

    private static String appId = "";
    /**
     * volatile, so a value written through setClientId is seen by getClientId on other threads.
     */
    private static volatile String clientId = "";
    private static String installChannel = "";
    private static String packageName = "";
    private static String versionName = "";
    /**
     * Stays -1 until init reads the package's versionCode.
     */
    private static int versionCode = -1;
    //总推送sdk版本
    private static String pushVersion = "";

    public static int sdkFlag = 0;

    /**
     * Captured when the class is first loaded, not when init runs.
     */
    public static long initTime = System.currentTimeMillis();

    public static Context getContext() {
        return appContext;
    }

    public static String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Throws when package lookups fail or when neither GsConfig nor the GS_APPID or GETUI_APPID
     * metadata gives an app id; fields assigned before the throw keep their new values.
     */
    public static void init(Context context) throws Throwable {
        appContext = context.getApplicationContext();
        packageName = appContext.getPackageName();
        PackageInfo packageInfo = com.getui.gtc.base.util.CommonUtil.getPackageInfoForSelf(appContext);
        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;
        ApplicationInfo appInfo = com.getui.gtc.base.util.CommonUtil.getAppInfoForSelf(appContext);

        //应用ID
        String appId = "";
        // An app id from GsConfig takes priority over metadata, and GS_APPID is tried before
        // GETUI_APPID.
        if (!TextUtils.isEmpty(GsConfig.getAppId())) {
            appId = GsConfig.getAppId();
            GsAppInfo.appId = appId;
        } else {
            try {
                appId = com.getui.gs.h.d.a(appInfo, "GS_APPID");
                if (TextUtils.isEmpty(appId)) {
                    appId = com.getui.gs.h.d.a(appInfo, "GETUI_APPID");
                }
                if (TextUtils.isEmpty(appId)) {
                    throw new IllegalStateException("appId not found");
                }
                GsAppInfo.appId = appId;
            } catch (Exception e) {
                throw e;
            }
        }
        com.getui.gs.h.a_2.a("gs init: appId is " + appId);
        //渠道信息
        String installChannel = "";
        // Falls back to GT_INSTALL_CHANNEL metadata; if both are empty, the field keeps its
        // previous value, which starts empty.
        if (!TextUtils.isEmpty(GsConfig.getInstallChannel())) {
            installChannel = GsConfig.getInstallChannel();
            GsAppInfo.installChannel = installChannel;
        } else {
            installChannel = com.getui.gs.h.d.a(appInfo, "GT_INSTALL_CHANNEL");
            if (!TextUtils.isEmpty(installChannel)) {
                GsAppInfo.installChannel = installChannel;
            }
        }
        com.getui.gs.h.a_2.a("gs init: channel is " + GsAppInfo.installChannel);

        //内置host，meta-data未配置时使用默认地址
        HashMap<String, List<String>> serverMap = new HashMap<>();

        List<String> listHost = new ArrayList<>();
        String apiDomain = "ido.as";
        // Any throw while reading or splitting IAS_API_DOMAIN, such as a null result, selects the
        // two built-in hosts. A value like "a,b" becomes a two-item list, and the finally block
        // stores whichever list results under the api key.
        try {
            listHost = Arrays.asList(com.getui.gs.h.d.a(appInfo, "IAS_API_DOMAIN").split(","));
        } catch (Throwable e) {
            listHost = Arrays.asList("https://ido.getui.net,https://ido.gepush.com".split(","));
        } finally {
            serverMap.put(apiDomain, listHost);
        }

        List<String> listConfig = new ArrayList<>();
        String configDomain = "ido.cs";
        try {
            // Same pattern as the api hosts, using IAS_CONFIG_DOMAIN and stored under the config
            // key.
            listConfig = Arrays.asList(com.getui.gs.h.d.a(appInfo, "IAS_CONFIG_DOMAIN").split(","));
        } catch (Throwable e) {
            listConfig = Arrays.asList("https://c-ido.getui.net,https://c-ido.gepush.com".split(","));
        } finally {
            serverMap.put(configDomain, listConfig);
        }

        ServerManager.addBuildInServerMap(serverMap);

        //自定义公钥和密钥
        try {
            String data = com.getui.gs.h.d.a(appInfo, "IAS_P");
            if (!TextUtils.isEmpty(data)) {
                rsaPublicKey = data;
            }
            String key = com.getui.gs.h.d.a(appInfo, "IAS_K");
            if (!TextUtils.isEmpty(key)) {
                appKey = key;
            }
        } catch (Throwable e) {

        }

        //推送sdk检查
        try {
            Method method = PushManager.class.getDeclaredMethod("getInstance");
            method.setAccessible(true);
            Object instance = method.invoke(null);

            Method method2 = PushManager.class.getDeclaredMethod("getVersion",Context.class);
            method2.setAccessible(true);
            pushVersion = (String) method2.invoke(instance,GtcProvider.context());

        } catch (Throwable e) {

        }

    }

    public static void setClientId(String clientId) {
        GsAppInfo.clientId = clientId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppId() {
        return appId == null ? "" : appId;
    }

    public static String getClientId() {
        return clientId == null ? "" : clientId;
    }

    /**
     * Prefers a non-empty value from the e_2 lookup under 55 and otherwise falls back to the id
     * set through setClientId.
     */
    public static String getCid() {
        String cid = e_2.a_2.a().a.a(55, "");
        return TextUtils.isEmpty(cid) ? getClientId() : cid;
    }

    public static String getVersionName() {
        return versionName == null ? "" : versionName;
    }

    public static String getPackageName2() {
        return packageName == null ? "" : packageName;
    }

    public static String getInstallChannel() {
        return installChannel == null ? "" : installChannel;
    }

    public static String getSdkVersion() {
        String ver = "GSIDO-1.4.12.0";
        if (!TextUtils.isEmpty(pushVersion)) {
            ver = ver + "," + pushVersion;
        }
        return ver == null ? "" : ver;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getPushConfig() {
        return e_2.a_2.a().a.a(52, "");
    }

    public static String getPushFlag() {
        // "1" when getPushConfig returns a non-empty string, otherwise "0".
        return TextUtils.isEmpty(getPushConfig()) ? "0" : "1";
    }

    public static String getServerConfig() {
        return e_2.a_2.a().a.a(53, "");
    }

}
