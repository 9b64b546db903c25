/*
 * Handles shared or opened content by storing its Uri in SchemeHelper.pendingUri, granting the
 * "com.ralrolix" package read access to it, and then forwarding to another screen. A SEND intent
 * supplies the Uri from EXTRA_STREAM and a VIEW intent from its data. The forward target depends
 * on the size of the ActivityManager activity list and on whether a login token is stored.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.utils.SchemeHelper;
import com.ralrolix.utils.UIUtils;

/**
 * Receives shared or opened content, keeps its Uri in SchemeHelper.pendingUri, and routes on.
 */
public class ShareFileActivity extends BaseAct {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Log.d("SchemeHelper", "readUri: " +intent);
        // pendingUri is assigned before getPath is logged, so a null Uri is still stored. The
        // resulting exception is swallowed.
        try {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                SchemeHelper.pendingUri = fileUri;
                Log.d("SchemeHelper", "readUri path = " +fileUri.getPath());
            }else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                SchemeHelper.pendingUri = uri;
                Log.d("SchemeHelper", "uri: " +uri);
                Log.d("SchemeHelper", "uri path: " +uri.getPath());
            }
        }catch (Throwable t){

        }
        // A separate try block, so an exception while logging above does not skip the grant; a
        // grant that throws, as with a null Uri, is swallowed too.
        try {
            Log.e("ralrolix_", "action = " + intent.getAction());
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                grantUriPermission("com.ralrolix", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                grantUriPermission("com.ralrolix", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

        }catch (Throwable t){

        }


        // A count of one always goes to SplashActivity; above one, an empty stored token picks
        // SplashActivity and any other token picks KnowledgeImportActivity; a count of zero starts
        // nothing and leaves this activity open.
        int size = ActivityManager.getInstance().activities.size();
        if (size == 1) {
            Intent starter = new Intent(this, SplashActivity.class);
            startActivity(starter);
            finish();
            // Passing 0 for both animations turns off the transition animation for the forward.
            overridePendingTransition(0, 0);
        } else if (size > 1) {
            String loginToken = MmkvManager.getInstance().getString("loginToken");
            if (TextUtils.isEmpty(loginToken)) {
                Intent starter = new Intent(this, SplashActivity.class);
                startActivity(starter);
                UIUtils.finishActivity(this);
                overridePendingTransition(0, 0);
            } else {
                Intent starter = new Intent(this, KnowledgeImportActivity.class);
                startActivity(starter);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }
}
