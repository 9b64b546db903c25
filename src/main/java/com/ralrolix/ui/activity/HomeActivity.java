/*
 * Runs the app's main screen, where three bottom tabs each switch to one fragment in a shared
 * container. onCreate wires the tabs to onClick, and onClick passes a tab key to switchTab.
 * switchTab restyles the tab bar, hides the shown fragment and shows or creates the one for that
 * key. A fragment's tag equals its tab key, so a later switch or a recreated activity finds it
 * again instead of adding a copy. currentFragment is the only state kept between switches.
 */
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

import com.ralrolix.R;
import com.ralrolix.ui.fragment.AItoolsFragment;
import com.ralrolix.ui.fragment.ConversationFragment;
import com.ralrolix.ui.fragment.MyFragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so one container is shared by every HomeActivity instance and by any code that adds
     * to it. clear() in onDestroy disposes what it holds but leaves the container usable for the
     * next instance.
     */
    public static final CompositeDisposable disposables = new CompositeDisposable();

    public FrameLayout dialogueTab, aiToolsTab, myTab;
    public Fragment currentFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dialogueTab = findViewById(R.id.dialogue_tab);
        aiToolsTab = findViewById(R.id.ai_tools_tab);
        myTab = findViewById(R.id.my_tab);

        dialogueTab.setOnClickListener(this);
        aiToolsTab.setOnClickListener(this);
        myTab.setOnClickListener(this);

        // After a configuration change the fragment manager may already hold tagged fragments, and
        // switchTab reuses them rather than adding duplicates.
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
     * Resets all three icons and labels to the unselected look, then marks only the tab named by
     * the key. It then runs a single transaction that hides the old fragment and shows the target.
     */
    public final void switchTab(String tab) {
        dialogueTab.findViewById(R.id.iv_dialogue).setSelected(false);
        aiToolsTab.findViewById(R.id.iv_ai_tools).setSelected(false);
        myTab.findViewById(R.id.iv_my).setSelected(false);

        ((TextView) dialogueTab.findViewById(R.id.tv_dialogue)).setTextColor(getResources().getColor(R.color.text_secondary, null));
        ((TextView) aiToolsTab.findViewById(R.id.tv_ai_tools)).setTextColor(getResources().getColor(R.color.text_secondary, null));
        ((TextView) myTab.findViewById(R.id.tv_my)).setTextColor(getResources().getColor(R.color.text_secondary, null));

        if (tab.equals("dialogue")) {
            dialogueTab.findViewById(R.id.iv_dialogue).setSelected(true);
            ((TextView) dialogueTab.findViewById(R.id.tv_dialogue)).setTextColor(getResources().getColor(R.color.text_primary, null));
        } else if (tab.equals("ai_tools")) {
            aiToolsTab.findViewById(R.id.iv_ai_tools).setSelected(true);
            ((TextView) aiToolsTab.findViewById(R.id.tv_ai_tools)).setTextColor(getResources().getColor(R.color.text_primary, null));
        } else if (tab.equals("my")) {
            myTab.findViewById(R.id.iv_my).setSelected(true);
            ((TextView) myTab.findViewById(R.id.tv_my)).setTextColor(getResources().getColor(R.color.text_primary, null));
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // currentFragment is null on the first call of a new instance. Fragments restored by the
        // manager are then unknown to this field, so each one is looked up by its tag and hidden,
        // which keeps it from showing over the target.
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
        // The tab key is also the fragment tag, so a fragment added by an earlier switch is found
        // here and shown again with its state kept.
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
            // Adding with the tab key as tag is what lets the lookup above find this fragment on
            // later switches.
            transaction.add(R.id.fragment_container, currentFragment, tab);
            transaction.show(currentFragment);
            transaction.commit();
        } else {
            currentFragment = targetFragment;
            transaction.show(currentFragment);
            transaction.commit();
        }
    }
}
