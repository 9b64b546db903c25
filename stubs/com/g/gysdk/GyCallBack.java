// Stand-in for the Getui one-click sign-in SDK's GyCallBack (com.g.gysdk).
package com.g.gysdk;

public interface GyCallBack {
    void onSuccess(GYResponse response);

    void onFailed(GYResponse response);
}
