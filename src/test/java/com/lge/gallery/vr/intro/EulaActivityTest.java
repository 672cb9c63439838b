/*
 * Walks the first launch of the app. With the agreement cleared, creating ListActivity finishes it
 * and starts EulaActivity, and the test feeds that intent back into a real EulaActivity. There it
 * checks the loaded terms page, that OK waits for the agree control, and that accepting stores the
 * agreement, opens the list and finishes.
 */
package com.lge.gallery.vr.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.vr.standalone.R;
import com.lge.gallery.vr.standalone.app.ListActivity;
import com.lge.gallery.vr.standalone.app.ViewerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first start of the VR app: the terms, the agreement, then the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ViewerApplication.class)
public class EulaActivityTest {

    @Test
    public void firstStartShowsTheTermsUntilAccepted() {
        // The flag is cleared first so the run does not depend on state left by an earlier test;
        // the same instance is read back at the end.
        EulaUtils eula = EulaUtils.getInstance((GalleryApp) RuntimeEnvironment.getApplication());
        eula.setEulaAgree(false);
        ListActivity list = Robolectric.buildActivity(ListActivity.class).create().get();
        assertTrue(list.isFinishing());
        Intent terms = shadowOf(list).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), terms.getComponent().getClassName());

        // Built from the intent ListActivity started, so it gets exactly the extras sent; setup()
        // carries it through to resumed.
        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class, terms).setup().get();
        // The WebView is taken as the first child of the container, not found by an id of its own.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.origin_eula_view))
                .getChildAt(0);
        // The en_US page follows from the test's default locale.
        assertEquals("file:///android_asset/global/en_US_eula.htm",
                shadowOf(page).getLastLoadedUrl());
        Button ok = (Button) activity.findViewById(com.lge.resource.R.id.bt_right);
        // OK stays disabled until the agree control is clicked.
        assertFalse(ok.isEnabled());
        activity.findViewById(R.id.agree_view).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(eula.isEulaAgree());
        assertEquals(ListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
