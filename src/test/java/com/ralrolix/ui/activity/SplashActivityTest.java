/*
 * Runs the splash screen against a backend started for each test and checks the first-launch
 * consent dialog: its title, policy text and button labels, that no consent is stored beforehand,
 * and that accepting closes the dialog and stores the consent. setUp starts the server and
 * publishes its origin in the "ralrolix.server" system property, then sets the shared MmkvManager
 * instance to null; tearDown stops the server and removes the property.
 */
package com.ralrolix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.ralrolix.R;
import com.ralrolix.manager.MmkvManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start(0);
        System.setProperty("ralrolix.server", server.origin());
        MmkvManager.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("ralrolix.server");
    }

    @Test
    public void firstStartAsksForConsentAndAcceptingStoresIt() {
        Robolectric.buildActivity(SplashActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("欢迎使用个知", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.content_tv)).getText().toString().contains("《隐私政策》"));
        assertEquals("不同意", ((TextView) dialog.findViewById(R.id.left_btn)).getText().toString());
        TextView accept = dialog.findViewById(R.id.right_btn);
        assertEquals("同意并继续", accept.getText().toString());
        // Decoding with a default of false means the check passes whether the "privacy" key is
        // absent or stored as false.
        assertFalse(MmkvManager.getInstance().mmkv.decodeBool("privacy", false));

        accept.performClick();

        // Accepting has two effects checked together: the dialog is dismissed and "privacy" now
        // decodes as true.
        assertFalse(dialog.isShowing());
        assertTrue(MmkvManager.getInstance().mmkv.decodeBool("privacy", false));
    }
}
