/*
 * Tests the password change and reset dialogs: each shows a page whose first child is a WebView
 * and whose second is a close icon, and IGGEmailPasswordDialogManager opens and closes them over
 * an Activity. setUp installs a logged-in session with key "key9", which the change page must
 * embed, next to the game id and language set by GameFixture. The helpers read the newest dialog
 * through ShadowDialog and the URL the WebView was asked to load.
 */
package com.syvitia.sdk.account.emailauthentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvitia.GameFixture;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IGGEmailPasswordDialogTest {
    private Activity activity;
    private final IGGEmailPasswordDialogManager manager = IGGEmailPasswordDialogManager.sharedInstance();

    @Before
    public void setUp() throws Exception {
        GameFixture.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A session whose access key becomes the signed_key of the modification page.
        IGGAccountSession.currentSession = IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.IGG, "9", "key9", true, 0, null, "");
    }

    private static ViewGroup shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content frame holds one page layout, whose children are then read by
        // position.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String url(ViewGroup page) {
        // Only reports the URL the shadow WebView was asked to load; nothing is fetched.
        return shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void modificationPageClosesFromItsIcon() throws Exception {
        IGGEmailPasswordModificationDialog dialog = new IGGEmailPasswordModificationDialog(activity);
        List<String> closed = new ArrayList<String>();
        dialog.setListener(() -> closed.add("closed"));
        dialog.setCloseIconVisible(View.VISIBLE);
        dialog.show();
        ViewGroup page = shown();
        assertEquals("https://passport.example/game/change_password.php?signed_key=key9&gameid=10010&lang=en", url(page));
        // Clicking the close icon calls the listener and dismisses the dialog.
        page.getChildAt(1).performClick();
        GameFixture.await(() -> !closed.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        manager.showPasswordModificationDialog(activity, View.GONE);
        // The GONE passed to the manager reaches the close icon's visibility.
        assertEquals(View.GONE, shown().getChildAt(1).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.showPasswordModificationDialog(activity, View.GONE);
        // After a new Activity, the manager builds the dialog on that Activity, not on the first
        // one, as unwrapping the dialog's context shows.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        manager.closePasswordModificationDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void retrievePageOpensAndCloses() {
        manager.showPasswordRetrieveDialog(activity, View.VISIBLE);
        ViewGroup page = shown();
        // The reset page carries no session key.
        assertEquals("https://passport.example/game/reset_password.php?lang=en&gameid=10010", url(page));
        assertEquals(View.VISIBLE, page.getChildAt(1).getVisibility());
        manager.closePasswordRetrieveDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        manager.showPasswordRetrieveDialog(activity, View.VISIBLE);
        // closeActivedDialog closes whichever dialog is open, here the reset page.
        manager.closeActivedDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
