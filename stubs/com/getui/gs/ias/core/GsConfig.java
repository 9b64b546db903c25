// Stand-in for the Getui GS analytics SDK's GsConfig (com.getui.gs.ias.core): app-set config values.
package com.getui.gs.ias.core;

public class GsConfig {
    private static String appId;
    private static String installChannel;

    public static String getAppId() {
        return appId;
    }

    public static String getInstallChannel() {
        return installChannel;
    }
}
