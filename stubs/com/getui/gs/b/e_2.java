// Stand-in for the Getui GS SDK's internal settings store (com.getui.gs.b.e), as GsAppInfo reads it.
package com.getui.gs.b;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();

    public final Store a = new Store();

    public static final class a_2 {
        public static e_2 a() {
            return INSTANCE;
        }
    }

    public static final class Store {
        private final Map<Integer, String> values = new ConcurrentHashMap<>();

        public String a(int key, String defaultValue) {
            String value = values.get(key);
            return value == null ? defaultValue : value;
        }
    }
}
