// Stand-in for the Getui GS SDK's internal meta-data reader (com.getui.gs.h.d), as GsAppInfo calls it.
package com.getui.gs.h;

import android.content.pm.ApplicationInfo;

public final class d {
    /**
     * The app's manifest meta-data value under key, as text; null when it is not there.
     */
    public static String a(ApplicationInfo appInfo, String key) {
        if (appInfo == null || appInfo.metaData == null) {
            return null;
        }
        Object value = appInfo.metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
