/*
 * Robolectric tests that fully set up three activities and check their layout views, toolbar menu
 * items, and the info screen's loaded HTML and background colour. Every toolbar lookup goes
 * through actionBar, which first runs everything queued on the main looper, so tasks posted during
 * setup have run before the menu is read.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static Toolbar actionBar(BaseActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    @Test
    public void liveViewOpensWithLayoutAndMenu() {
        LiveViewActivity activity = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.liveViewImage));
        // The info text must start INVISIBLE, which hides it but keeps its layout space, unlike
        // GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.liveViewInfoText).getVisibility());
        assertNotNull(actionBar(activity).getMenu().findItem(R.id.action_photo));
        assertNotNull(actionBar(activity).getMenu().findItem(R.id.action_info));
    }

    @Test
    public void libraryOpensWithLayoutAndMenu() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.libList));
        assertNotNull(actionBar(activity).getMenu().findItem(R.id.action_download));
    }

    @Test
    public void infoOpensWithLicenceText() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The shadow records only what was passed to WebView.loadData, so this passes only when
        // the activity hands its HTML to that method.
        String shown = shadowOf(webView).getLastLoadData().data;
        assertTrue(shown.contains(activity.getString(R.string.app_name) + " Version " + activity.getString(R.string.version)));
        // The WebView's parent must have a plain ColorDrawable background, or the cast throws.
        int behind = ((ColorDrawable) ((View) webView.getParent()).getBackground()).getColor();
        // The background must be dark: the channel sum must stay under 288. Black (0) passes,
        // while 0x606060 sums to exactly 288 and fails.
        assertTrue(Color.red(behind) + Color.green(behind) + Color.blue(behind) < 3 * 0x60);
    }
}
