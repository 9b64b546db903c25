/*
 * A single, lazily created instance wraps the default MMKV key-value store. It offers string read,
 * write and remove, plus a knowledge-count reader. Read errors become null rather than exceptions,
 * and writes are skipped when the store is null.
 */
package com.ralrolix.manager;

import com.tencent.mmkv.MMKV;

/***
 * TODO<属性存储>
 **/
public class MmkvManager {
    public static MmkvManager instance;
    /**
     * Taken when the singleton is first constructed, so MMKV must already be initialized before
     * the first getInstance call.
     */
    public final MMKV mmkv = MMKV.defaultMMKV();
    public final KnowledgeStore knowledgeStore = new KnowledgeStore();
    /**
     * The key of the user's knowledge count, written by the knowledge ViewModels.
     */
    public static final String KNOWLEDGE_COUNT = "knowledgeCount";

    public static MmkvManager getInstance() {
        if (instance == null) {
            synchronized (MmkvManager.class) {
                if (instance == null) {
                    instance = new MmkvManager();
                }
            }
        }
        return instance;
    }

    /**
     * Any Throwable from decoding is turned into null, so callers cannot tell a failed read from a
     * missing key.
     */
    public final String getString(String key) {
        try {
            return this.mmkv.decodeString(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public final void remove(String key) {
        MMKV mmkv = this.mmkv;
        if (mmkv != null) {
            mmkv.remove(key);
        }
    }

    public final void putString(String key, String value) {
        MMKV mmkv = this.mmkv;
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    /**
     * A non-static inner class that reads through the outer instance's mmkv field.
     */
    public final class KnowledgeStore {
        public int getCount() {
            // An unset key reads as 0, so a new user reports zero.
            return mmkv.decodeInt(KNOWLEDGE_COUNT, 0);
        }
    }
}
