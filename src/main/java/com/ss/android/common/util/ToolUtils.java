/*
 * Provides a MediaScannerConnection client. Its connect callback only prints the stack trace of an
 * exception it raises and catches itself, and its scan-completion callback does nothing.
 */
package com.ss.android.common.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class ToolUtils {
    public static class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        @Override
        public final void onMediaScannerConnected(){
            try {
                throw null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public final void onScanCompleted(String path, Uri uri) {
        }
    }
}
