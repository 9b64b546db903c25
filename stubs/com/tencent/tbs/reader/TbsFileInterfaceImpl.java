// Stand-in for Tencent TBS's document reader (com.tencent.tbs.reader): no renderer here, nothing is drawn.
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;

public class TbsFileInterfaceImpl {
    private static final TbsFileInterfaceImpl INSTANCE = new TbsFileInterfaceImpl();

    private FrameLayout container;

    private TbsFileInterfaceImpl() {
    }

    public static TbsFileInterfaceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the file named by the bundle's "filePath" for the container; 0 when the file is
     * there, -1 when not.
     */
    public synchronized int openFileReader(Context context, Bundle params, ITbsReaderCallback callback, FrameLayout container) {
        String path = params == null ? null : params.getString("filePath");
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        this.container = container;
        return 0;
    }

    public synchronized void onSizeChanged(int width, int height) {
    }

    public synchronized void closeFileReader() {
        container = null;
    }
}
