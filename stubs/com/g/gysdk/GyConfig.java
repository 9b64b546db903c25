// Stand-in for the Getui one-click sign-in SDK's GyConfig (com.g.gysdk).
package com.g.gysdk;

import android.content.Context;

public class GyConfig {
    final Context context;
    final GyCallBack callBack;
    final boolean preLoginUseCache;

    private GyConfig(Builder builder) {
        context = builder.context;
        callBack = builder.callBack;
        preLoginUseCache = builder.preLoginUseCache;
    }

    public static Builder with(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static class Builder {
        private final Context context;
        private GyCallBack callBack;
        private boolean preLoginUseCache;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * This and eLoginDebug ignore their flag in this stub, while the Getui SDK uses them to
         * switch its debug logging.
         */
        public Builder debug(boolean debug) {
            return this;
        }

        public Builder eLoginDebug(boolean debug) {
            return this;
        }

        public Builder preLoginUseCache(boolean useCache) {
            preLoginUseCache = useCache;
            return this;
        }

        public Builder callBack(GyCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public GyConfig build() {
            return new GyConfig(this);
        }
    }
}
