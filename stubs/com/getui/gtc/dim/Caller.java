// Stand-in for Getui GTC's dim Caller (com.getui.gtc.dim): the SDKs that read device info.
package com.getui.gtc.dim;

public enum Caller {
    PUSH, GY, IDO, ONEID
}
