package com.ralrolix.net;

import com.ralrolix.model.CommonResponse;

/**
 * The reply envelope as the Retrofit services return it; a failed request becomes one too.
 */
public class ApiResponse<T> extends CommonResponse<T> {

    public ApiResponse(int code, String msg, T data) {
        super(code, msg, data);
    }

    public ApiResponse(Throwable t) {
        this(-1, t.getMessage(), null);
    }
}
