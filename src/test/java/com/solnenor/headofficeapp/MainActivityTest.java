package com.solnenor.headofficeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startShowsTheWebAppHomeWithTheLoginHidden()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        WebViewFragment web = activity.getWebViewFragment();
        assertTrue(web.isAdded());
        assertFalse(web.isHidden());
        assertEquals(activity.getString(R.string.SolneNorCloudHome),
                shadowOf(web.getmWebView()).getLastLoadedUrl());
        assertTrue(activity.getLoginFragment().isAdded());
        assertTrue(activity.getLoginFragment().isHidden());
    }
}
