/*
 * Pass-through activity that takes the shared stream URI and MIME type from the intent that
 * launched it. It hands them to KnowledgeImportActivity as the data and type of a new intent, then
 * finishes at once, so it does not stay on the back stack.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolix.R;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class TestSessionActivity extends AppCompatActivity {

    public final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_session);


        // This is null when no stream extra was sent; the null is still forwarded, and the log
        // prints null.
        Uri uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String type = getIntent().getType();
        Intent targetIntent = new Intent(this, KnowledgeImportActivity.class);

        // 在新任务中启动并清除其上的页面
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // setDataAndType sets both fields in one call because setData and setType each clear the
        // other.
        targetIntent.setDataAndType(uri, type);
        Log.d("lumen_", "test session activity  path = " + (uri != null ? uri.getPath() : null));
        startActivity(targetIntent);

        finish();

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
