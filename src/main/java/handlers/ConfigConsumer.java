package handlers;

import android.util.Log;

import com.ralrolix.manager.MmkvManager;

import org.json.JSONObject;

import java.util.Iterator;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Reply (kind 0) and error (kind 1) of the config request: each returned key is stored in MMKV
 * under its own name, where the screens read it (e.g. config.sdk.param.knowledge.upload.max.num).
 */
public class ConfigConsumer implements Consumer<Object> {
    private final int kind;

    public ConfigConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        if (kind == 1) {
            Log.e("ConfigConsumer", "get config failed", (Throwable) value);
            return;
        }
        try {
            JSONObject json = new JSONObject((String) value);
            JSONObject keys = json.optInt("code", -1) == 0 ? json.getJSONObject("data").optJSONObject("keys") : null;
            if (keys == null) {
                return;
            }
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String key = it.next();
                MmkvManager.getInstance().putString(key, keys.optString(key));
            }
        } catch (Throwable e) {
            Log.e("ConfigConsumer", "config reply", e);
        }
    }
}
