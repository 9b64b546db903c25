/*
 * Copies text to the system clipboard after rendering it through Markwon. The ClipboardManager is
 * looked up on the first call and cached in a static field.
 */
package com.ralrolix.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.noties.markwon.Markwon;

/**
 * 剪贴板工具类
 */
public class ClipboardUtils {
    // 使用单例管理实例对象
    public static ClipboardManager clipboardManager;

    /**
     * 复制文本到剪贴板
     */
    public static void copyToClipboard(Context context, String text) {
        if (context == null || text == null) return;

        try {
            if (clipboardManager == null) {
                clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            }
            // Markwon parses the string as Markdown, so the clipboard gets plain rendered text
            // instead of raw markup; a new Markwon is built on each call.
            String formatText = Markwon.create(context).toMarkdown(text).toString();
            ClipData clipData = ClipData.newPlainText("Copied Text", formatText);
            clipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            // Failures are only printed; the caller is not told whether the copy happened.
            e.printStackTrace();
        }
    }

}
