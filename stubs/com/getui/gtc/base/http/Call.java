// Stand-in for Getui GTC's http Call (com.getui.gtc.base.http), handed on to OkHttp's.
package com.getui.gtc.base.http;

import java.io.IOException;

public final class Call {
    private final okhttp3.Call okCall;

    Call(okhttp3.Call okCall) {
        this.okCall = okCall;
    }

    /**
     * Runs the request on OkHttp's threads; the callback runs there too.
     */
    public void enqueue(Callback callback) {
        okCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                byte[] bytes;
                try (okhttp3.Response r = response) {
                    bytes = r.body() == null ? new byte[0] : r.body().bytes();
                } catch (IOException e) {
                    callback.onFailure(Call.this, e);
                    return;
                }
                callback.onResponse(Call.this, new Response(new ResponseBody(bytes)));
            }
        });
    }

    public interface Callback {
        void onFailure(Call call, Exception e);

        void onResponse(Call call, Response response);
    }
}
