package com.ralrolix.ui.activity;

import android.app.Activity;

import com.gyf.immersionbar.ImmersionBar;
import com.ralrolix.R;

/**
 * Posted tasks: 0 runs KnowledgeSearchActivity's search for the keyword in arg; 2 moves
 * MyActivity's toolbar below the transparent status bar after the decor view's first layout.
 */
class DecorViewPostTask implements Runnable {
    public final int kind;
    public final Object host;
    public final Object arg;

    public DecorViewPostTask(int kind, Object host, Object arg) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                KnowledgeSearchActivity activity = (KnowledgeSearchActivity) host;
                activity.keyword = (String) arg;
                activity.searchViewModel.listFilesRequest(activity.keyword);
                break;
            }
            case 2: {
                Activity activity = (Activity) host;
                ImmersionBar.setTitleBar(activity, activity.findViewById(R.id.toolbar));
                break;
            }
        }
    }
}
