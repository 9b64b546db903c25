package com.ralrolix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrolix.ui.activity.PreviewActivity;

import java.io.File;

/**
 * Local copies of knowledge files: one download folder in the app's own storage, a file per name,
 * opened in PreviewActivity.
 */
public class FileUtils {

    /**
     * The place a knowledge file of this name is kept locally; it exists only once downloaded.
     */
    public static File getLocalFile(Context context, String fileName) {
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        return new File(dir, fileName);
    }

    /**
     * Same place as getLocalFile, with its folder created so a download can be written there.
     */
    public static File createDownloadFile(Context context, String fileName) {
        File file = getLocalFile(context, fileName);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return file;
    }

    /**
     * Shows the file in PreviewActivity, which needs its path and its extension (lower case,
     * without the dot).
     */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra("filePath", file.getAbsolutePath());
        intent.putExtra("fileExt", dot == -1 ? "" : name.substring(dot + 1).toLowerCase());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
