package com.ralrolix.manager;

/**
 * The config keys the app asks the server for at start-up; ConfigConsumer stores each answer in
 * MMKV under its key, where the screens read it.
 */
public class ConfigManager {
    public static final String[] configParam = {
            "config.sdk.param.knowledge.upload.max.num",
            "config.sdk.param.knowledge.upload.max.size",
            "config.sdk.param.knowledge.android.upload.file.types"
    };

    private static ConfigManager instance;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
}
