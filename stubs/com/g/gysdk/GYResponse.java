// Stand-in for the Getui one-click sign-in SDK's GYResponse (com.g.gysdk): one answer, msg is JSON.
package com.g.gysdk;

import java.io.Serializable;

public class GYResponse implements Serializable {
    final boolean success;
    private final String gyuid;
    private final String operator;
    private final String msg;

    GYResponse(boolean success, String gyuid, String operator, String msg) {
        this.success = success;
        this.gyuid = gyuid;
        this.operator = operator;
        this.msg = msg;
    }

    public String getGyuid() {
        return gyuid;
    }

    public String getOperator() {
        return operator;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "GYResponse{success=" + success + ", gyuid=" + gyuid + ", operator=" + operator + ", msg=" + msg + "}";
    }
}
