package com.ralrolix.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralrolix.ui.fragment.AItoolsFragment;
import com.ralrolix.ui.fragment.ConversationFragment;
import com.ralrolix.ui.fragment.MyFragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Hosts three bottom tabs. The strings "dialogue", "ai_tools" and "my" name a tab and also serve
 * as the tag its fragment is stored under.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so every instance of this activity shares one container. clear() disposes what it
     * holds but leaves it usable, which matters because the next instance reuses the same object.
     */
    public static final CompositeDisposable disposables = new CompositeDisposable();

    public FrameLayout dialogueTab, aiToolsTab, myTab;
    public Fragment currentFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427370);

        dialogueTab = findViewById(2131230930);
        aiToolsTab = findViewById(2131230805);
        myTab = findViewById(2131231251);

        dialogueTab.setOnClickListener(this);
        aiToolsTab.setOnClickListener(this);
        myTab.setOnClickListener(this);

        // The screen opens on the dialogue tab.
        switchTab("dialogue");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == dialogueTab) {
            switchTab("dialogue");
        } else if (v == aiToolsTab) {
            switchTab("ai_tools");
        } else if (v == myTab) {
            switchTab("my");
        }
    }

    /**
     * All three tabs are reset to unselected with the default text colour before the requested one
     * is highlighted. The three known names end with exactly one tab marked, and any other string
     * leaves none marked.
     */
    public final void switchTab(String tab) {
        dialogueTab.findViewById(2131231093).setSelected(false);
        aiToolsTab.findViewById(2131231076).setSelected(false);
        myTab.findViewById(2131231112).setSelected(false);

        ((TextView) dialogueTab.findViewById(2131231515)).setTextColor(getResources().getColor(2131034183, null));
        ((TextView) aiToolsTab.findViewById(2131231507)).setTextColor(getResources().getColor(2131034183, null));
        ((TextView) myTab.findViewById(2131231529)).setTextColor(getResources().getColor(2131034183, null));

        if (tab.equals("dialogue")) {
            dialogueTab.findViewById(2131231093).setSelected(true);
            ((TextView) dialogueTab.findViewById(2131231515)).setTextColor(getResources().getColor(2131034149, null));
        } else if (tab.equals("ai_tools")) {
            aiToolsTab.findViewById(2131231076).setSelected(true);
            ((TextView) aiToolsTab.findViewById(2131231507)).setTextColor(getResources().getColor(2131034149, null));
        } else if (tab.equals("my")) {
            myTab.findViewById(2131231112).setSelected(true);
            ((TextView) myTab.findViewById(2131231529)).setTextColor(getResources().getColor(2131034149, null));
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        } else {
            for (String t : new String[]{"dialogue", "ai_tools", "my"}) {
                Fragment restored = manager.findFragmentByTag(t);
                if (restored != null) {
                    transaction.hide(restored);
                }
            }
        }
        // Looking up by the tab string lets a fragment created on an earlier switch be reused
        // instead of built again.
        Fragment targetFragment = manager.findFragmentByTag(tab);
        if (targetFragment == null) {
            if (tab.equals("dialogue")) {
                currentFragment = new ConversationFragment();
            } else if (tab.equals("ai_tools")) {
                currentFragment = new AItoolsFragment();
            } else if (tab.equals("my")) {
                currentFragment = new MyFragment();
            }
            Log.d("ralrolix_homeActivity", "currentFragment: " + currentFragment.getClass().getSimpleName());
            // The tag passed here is the tab string, which is what the lookup above finds on the
            // next switch.
            transaction.add(2131231001, currentFragment, tab);
            transaction.show(currentFragment);
            transaction.commit();
        } else {
            currentFragment = targetFragment;
            transaction.show(currentFragment);
            transaction.commit();
        }
    }
}
