/*
 * Runs the privacy settings screen: entries open agreement pages, two information pages in
 * X5WebViewActivity, or the public filing site in an external app, and an image toggles a stored
 * "individuation" flag. The flag lives in MMKV under that key and defaults to true; initView
 * copies it into the switch's selected state. Each toggle writes the negated value, updates the
 * switch, then pushes the same value to DimManager.
 */
package com.ralrolix.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralrolix.R;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.utils.UIUtils;
import com.getui.gtc.dim.Caller;
import com.getui.gtc.dim.DimManager;
import com.tencent.mmkv.MMKV;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    public Toolbar toolbar;
    public RelativeLayout permissionListEntry;
    public RelativeLayout sdkListEntry;
    public RelativeLayout shareInfoEntry;
    public RelativeLayout personalInfoEntry;
    public TextView icpRecordEntry;
    public ImageView individuationSwitch;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    public final void initView() {
        MmkvManager manager = MmkvManager.getInstance();
        boolean enable = true;
        try {
            enable = manager.mmkv.decodeBool("individuation", true);
        } catch (Throwable e) {
            // keep the default when the store is unavailable
        }
        // Reads individuationSwitch, so initData must already have looked that view up.
        individuationSwitch.setSelected(enable);
    }

    @Override
    public final void initData() {
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        permissionListEntry = this.findViewById(R.id.button_permission);
        sdkListEntry = this.findViewById(R.id.button_sdk);
        shareInfoEntry = this.findViewById(R.id.button_share_info);
        personalInfoEntry = this.findViewById(R.id.button_personal_info);
        icpRecordEntry = this.findViewById(R.id.button_icp);

        individuationSwitch = this.findViewById(R.id.image_individuation);

        permissionListEntry.setOnClickListener(this);
        sdkListEntry.setOnClickListener(this);
        shareInfoEntry.setOnClickListener(this);
        personalInfoEntry.setOnClickListener(this);
        icpRecordEntry.setOnClickListener(this);
        individuationSwitch.setOnClickListener(this);

        toolbar.setNavigationOnClickListener(new NavigationClickListener(this, 4));
    }

    @Override
    public void onClick(View v) {
        if (v == permissionListEntry) {
            // permissionListEntry and sdkListEntry differ only in the boolean passed to
            // openAgreement.
            UIUtils.openAgreement(this, false);
        } else if (v == sdkListEntry) {
            UIUtils.openAgreement(this, true);
        } else if (v == shareInfoEntry) {
            Intent intent = new Intent(this, X5WebViewActivity.class);
            intent.putExtra("url", "https://m.sample.example/person-share-info-list.html");
            startActivity(intent);
        } else if (v == personalInfoEntry) {
            Intent intent = new Intent(this, X5WebViewActivity.class);
            intent.putExtra("url", "https://m.sample.example/person-info-list.html");
            startActivity(intent);
        } else if (v == icpRecordEntry) {
            // ACTION_VIEW with an https Uri lets the system choose an app to show the page;
            // startActivity throws ActivityNotFoundException if no app can handle it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse("https://beian.miit.gov.cn/");
            intent.setData(content_url);
            startActivity(intent);
        } else if (v == individuationSwitch) {
            MmkvManager manager = MmkvManager.getInstance();
            // Starts from the same default as initView, so a read failure counts as currently
            // enabled.
            boolean present = true;
            try {
                present = manager.mmkv.decodeBool("individuation", true);
            } catch (Throwable e) {
                // keep the default when the store is unavailable
            }
            MMKV mmkv = MmkvManager.getInstance().mmkv;
            // With a null store the write is skipped; the switch below is updated either way.
            if (mmkv != null) {
                mmkv.encode("individuation", !present);
            }
            // Example: a stored true, or an unreadable store, gives present true, so false is
            // written and the switch is deselected.
            individuationSwitch.setSelected(!present);
            // One try wraps all the calls below, so a throw skips the remaining ones and is
            // ignored; the stored flag and the switch were already updated before it.
            try {
                // Four setting keys are each set for three callers, PUSH, GY and IDO, twelve calls
                // in all, each passing the new value as "true" or "false".
                DimManager.getInstance().setSetting(this, "dim-2-3-13-1", Caller.PUSH.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-3-1", Caller.PUSH.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-2-1", Caller.PUSH.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-1-1", Caller.PUSH.name(), String.valueOf(!present));

                DimManager.getInstance().setSetting(this, "dim-2-3-13-1", Caller.GY.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-3-1", Caller.GY.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-2-1", Caller.GY.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-1-1", Caller.GY.name(), String.valueOf(!present));

                DimManager.getInstance().setSetting(this, "dim-2-3-13-1", Caller.IDO.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-3-1", Caller.IDO.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-2-1", Caller.IDO.name(), String.valueOf(!present));
                DimManager.getInstance().setSetting(this, "dim-2-3-1-1", Caller.IDO.name(), String.valueOf(!present));
            } catch (Throwable e) {

            }
        }
    }

}
