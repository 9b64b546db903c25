// Stand-in for the Getui OneID SDK's OneResponse (com.getui.oneid): the device's OneID.
package com.getui.oneid;

public class OneResponse {
    private final String oneId;

    public OneResponse(String oneId) {
        this.oneId = oneId;
    }

    public String getOneId() {
        return oneId;
    }
}
