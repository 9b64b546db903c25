// Stand-in for the Getui GS analytics SDK's IGtcIdCallback (com.getui.gs.sdk).
package com.getui.gs.sdk;

public interface IGtcIdCallback {
    void onGetGtcId(String gtcId);
}
