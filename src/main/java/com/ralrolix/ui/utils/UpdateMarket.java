package com.ralrolix.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class UpdateMarket {
    /**
     * Tries each store package in order and opens the app's details page in the first one
     * installed. If none is installed, url is opened with ACTION_VIEW instead. Devices that match
     * no branch open url.
     */
    public static void openMarket(Activity activity, String url) {
        // MANUFACTURER decides the first two branches and BRAND the others, so a manufacturer
        // match is taken before any brand is checked.
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        Uri uri;
        Intent intent;
        try {
            // Comparisons ignore case, so any casing of the Build value matches.
            if (manufacturer.equalsIgnoreCase("huawei")) {
                uri = Uri.parse("market://details?id=com.ralrolix");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // 检查目标市场是否可用
                intent.setPackage("com.huawei.appmarket");
                // Here the intent is built before the probe but started only when the store
                // package is found.
                if (!isAppInstalled(activity, "com.huawei.appmarket")) {
                    openUrl(activity, url);
                } else {
                    activity.startActivity(intent);
                }
            } else if (manufacturer.equalsIgnoreCase("honor")) {
                uri = Uri.parse("market://details?id=com.ralrolix");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // 检查目标市场是否可用
                intent.setPackage("com.honor.appmarket");
                if (!isAppInstalled(activity, "com.honor.appmarket")) {
                    openUrl(activity, url);
                } else {
                    activity.startActivity(intent);
                }
            } else if (brand.equalsIgnoreCase("XIAOMI")
                    || brand.equalsIgnoreCase("REDMI")
                    || brand.equalsIgnoreCase("BLACKSHARK")) {
                // Each brand group probes its store packages in a fixed order and starts the
                // intent for the first one installed. That order decides which store wins when
                // several are present.
                uri = Uri.parse("market://details?id=com.ralrolix");
                // 依次检查市场是否可用
                if (isAppInstalled(activity, "com.xiaomi.market")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.xiaomi.market");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.miui.store")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.miui.store");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.xiaomi.market")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.xiaomi.market");
                    activity.startActivity(intent);
                } else {
                    openUrl(activity, url);
                }
            } else if (brand.equalsIgnoreCase("OPPO")
                    || brand.equalsIgnoreCase("ONEPLUS")
                    || brand.equalsIgnoreCase("REALME")) {
                uri = Uri.parse("market://details?id=com.ralrolix");
                // 依次检查市场是否可用
                if (isAppInstalled(activity, "com.heytap.market")) { //OPPO商店
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.heytap.market");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.opposhopmarket")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.opposhopmarket");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.coloros.market")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.coloros.market");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.oppomarket")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.oppomarket");
                    activity.startActivity(intent);
                } else {
                    openUrl(activity, url);
                }
            } else if (brand.equalsIgnoreCase("VIVO")
                    || brand.equalsIgnoreCase("IQOO")) {
                // Branches that probe several stores build the intent only after a store is found,
                // unlike the first two branches.
                uri = Uri.parse("market://details?id=com.ralrolix");
                // 依次检查市场是否可用
                if (isAppInstalled(activity, "com.bbk.appstore")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.bbk.appstore");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.vivo.appmarket")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.vivo.appmarket");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.iqiyi.store")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.iqiyi.store");
                    activity.startActivity(intent);
                } else if (isAppInstalled(activity, "com.securemarket")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.securemarket");
                    activity.startActivity(intent);
                } else {
                    openUrl(activity, url);
                }
            } else {
                openUrl(activity, url);
            }
        } catch (Throwable t) {
            // Any failure, including an installed store that does not handle market links, is
            // logged, and url is opened instead.
            t.printStackTrace();
            // The fallback in the catch is the same openUrl, whose own start failures are
            // swallowed.
            openUrl(activity, url);
        }
    }

    //检查app是否被安装
    public static boolean isAppInstalled(Activity context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package not on the device, and that
        // becomes false. The returned info is discarded; only whether the lookup throws matters.
        PackageManager packageManager = context.getPackageManager();
        try {
            //获取应用信息（出现异常说明没安装）
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens url with a plain ACTION_VIEW intent. If the start fails, for example when no activity
     * can handle it, the error is ignored and the user sees nothing.
     */
    public static void openUrl(Activity activity, String url) {
        Uri uri;
        Intent intent;
        // Parsing sits outside the try, so only the start of the activity is guarded.
        uri = Uri.parse(url);
        intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
