// Stand-in for the Getui OneID SDK's LBSCallback (com.getui.oneid): the location query's answer.
package com.getui.oneid;

public interface LBSCallback {
    void onFailure(IllegalStateException e);
}
