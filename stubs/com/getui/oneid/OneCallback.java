// Stand-in for the Getui OneID SDK's OneCallback (com.getui.oneid): receives the OneID.
package com.getui.oneid;

public interface OneCallback {
    void onSuccess(OneResponse response);
}
