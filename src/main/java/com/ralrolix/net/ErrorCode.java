/*
 * Groups numeric error codes as compile-time int constants, so callers can compare a response code
 * against them with ==; the class holds no state.
 */
package com.ralrolix.net;

public class ErrorCode {

    public static final int ERROR_PARAMETER = 1001;
    public static final int CAN_NOT_OPEN_MORE_CHAT = 2001;
    public static final int   CAN_NOT_CONTINUE_CHAT = 2002;
    public static final int CAN_NOT_OPEN_MORE_CHAT_2 = 2005;
    public static final int NO_LOGIN = 4001;
    public static final int OTHER_DEVICE_LOGIN = 4002;
    public static final int REQUEST_MORE = 4003;

}
