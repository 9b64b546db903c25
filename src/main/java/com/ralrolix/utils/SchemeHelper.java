package com.ralrolix.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Holds what an outside link handed to the app until a screen takes it: the id of a shared chat
 * (from a "ralrolix://...?sid=..." link) and a file to import into the knowledge base.
 */
public class SchemeHelper {
    /** The shared session's id; ChatActivity takes it and clears it. */
    public static String shareId;
    /**
     * A file to import: the chat screen opens the import screen while it is set, and
     * KnowledgeImportActivity takes it and clears it.
     */
    public static Uri pendingUri;

    public static void parseIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Log.d("SchemeHelper", "parseIntent: " + data);
        if (data == null) {
            return;
        }
        if ("ralrolix".equals(data.getScheme())) {
            String sid = data.getQueryParameter("sid");
            if (!TextUtils.isEmpty(sid)) {
                shareId = sid;
            }
        } else {
            pendingUri = data;
        }
    }
}
