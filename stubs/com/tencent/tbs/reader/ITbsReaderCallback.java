// Stand-in for Tencent TBS's document reader callback (com.tencent.tbs.reader).
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object result);
}
