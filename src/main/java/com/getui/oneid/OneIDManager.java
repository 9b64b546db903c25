/*
 * Exposes one eagerly created singleton that passes initialization and location queries on to b_2
 * after checking their arguments, and reads state and response values from b_2 and c_2. Each
 * toggle method maps to one or more fixed setting keys and writes them through DimManager under
 * the ONEID caller name. Argument problems are reported as logged warnings or callback failures
 * rather than as exceptions.
 */
package com.getui.oneid;

import android.content.Context;

import com.getui.gtc.dim.Caller;
import com.getui.gtc.dim.DimManager;
import com.getui.oneid.a.b_2;
import com.getui.oneid.a.c_2;
import com.getui.oneid.d.e_2;

public class OneIDManager {
  public static final int a = 0;

  private static final OneIDManager INSTANCE = new OneIDManager();

  private OneIDManager() {}

  public static OneIDManager getInstance() {
    return INSTANCE;
  }

  /**
   * Writes "true" or "false" under each key in order and returns false at the first key DimManager
   * rejects. Keys written before that stay written, and later keys are not tried: if
   * setWifiEnable(ctx, false) fails on its second key, the first key already holds "false" and the
   * third is untouched. Any Throwable is logged and also yields false.
   */
  private boolean setExtBusiEnable(Context context, boolean enable, String... extBusi) {
    try {
      for (String s : extBusi) {
        if (!DimManager.getInstance().setSetting(context, s, Caller.ONEID.name(), String.valueOf(enable))) {
          return false;
        }
      }
      return true;
    } catch (Throwable e) {
      e_2.a_2.a().a.e(e);
    }
    return false;
  }

  public int getInitState() {
    return b_2.a();
  }

  public OneResponse getOneResponse() {
    return c_2.b();
  }

  public String getVersion() {
    return "ONEID-1.0.7.0";
  }

  public void initialize(Context context, OneCallback callback) {
    // A null callback only logs a warning and returns, so nothing is initialized and no failure is
    // reported to the caller.
    if (callback == null) {
      e_2.a_2.a().a.w("callback == null");
      return;
    }
    b_2.a(context, callback);
  }

  public void queryLBS(LBSCallback callback, int gpsInterval, int gpsTimeout) {
    if (callback == null) {
      e_2.a_2.a().a.w("callback == null");
      return;
    }
    // -1 is accepted as a special value; otherwise the interval must lie in 0..600 inclusive. So
    // 600 passes, while 601 or -2 fail through onFailure and no query is made.
    if (gpsInterval != -1 && (gpsInterval < 0 || gpsInterval > 600)) {
      callback.onFailure(new IllegalStateException("please set gpsInterval in [0,600] or -1!"));
      return;
    }
    if (gpsTimeout < 10 || gpsTimeout > 60) {
      callback.onFailure(new IllegalStateException("please set gpsTimeOut in [10,60]!"));
      return;
    }
    b_2.a(callback, gpsInterval, gpsTimeout);
  }

  public boolean setAdvertisingIdEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-9-1");
  }

  public boolean setAndroidIdEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-16-1");
  }

  public boolean setAppListEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-1-1");
  }

  public boolean setCellInfoEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-10-1");
  }

  public boolean setIccidEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-7-1");
  }

  public boolean setImeiEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-4-1");
  }

  public boolean setImsiEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-5-1");
  }

  public boolean setLocationEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-3-1", "dim-2-3-2-1");
  }

  public boolean setMacEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-6-1");
  }

  public boolean setSerialNumberEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-8-1");
  }

  public boolean setWifiEnable(Context context, boolean enable) {
    return setExtBusiEnable(context, enable, "dim-2-3-15-1", "dim-2-3-13-1", "dim-2-3-14-1");
  }
}
