/*
 * Robolectric tests of the WebViewClient the web fragment installs: how shouldOverrideUrlLoading
 * routes a companion-app link, a link on the web app's host and an outside link, and how
 * onPageStarted and onPageFinished drive the loader views. The client is taken from the shadow
 * WebView so its callbacks can be called directly, and any activity the client starts is read back
 * from the shadow activity.
 */
package com.solnenor.headofficeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest
{
    private static final String COMPANION_LINK = "http://localhost:4200/SolnenorMobile.asmx/Open";
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start()
    {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.getWebViewFragment().getmWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent followCompanionLink()
    {
        // The client claims the companion link in every case; what differs is the intent it
        // starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, COMPANION_LINK));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void companionLinksStartTheAppOrItsStorePage()
    {
        // Not installed: its market:// page.
        assertEquals("market://details?id=com.net.netlunchmobile", followCompanionLink().getDataString());

        // Nothing handles market:// either: its web store page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=com.net.netlunchmobile"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(activity.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("org.example.browser", "org.example.browser.Main"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), followCompanionLink().getData());

        // Installed: the app itself.
        ComponentName companion = new ComponentName("com.net.netlunchmobile", "com.net.netlunchmobile.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(companion);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        assertEquals(companion, followCompanionLink().getComponent());
    }

    @Test
    public void otherLinksLoadInTheWebViewOnlyOnTheWebAppsHost()
    {
        String url = "http://localhost:4200/orders";
        // A link on the web app's host loads in the WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An outside site opens in the browser, away from JSInterface.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/news"));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
    }

    @Test
    public void theLoaderShowsWhileAPageLoads()
    {
        View loader = activity.findViewById(R.id.LoaderLayout);
        TextView text = activity.findViewById(R.id.LoadingText), text2 = activity.findViewById(R.id.LoadingText2);
        client.onPageStarted(webView, "http://localhost:4200/orders", null);
        assertEquals(View.VISIBLE, loader.getVisibility());
        // After 10 seconds of loading, the second line reads LoadingLonger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.LoadingLonger), text2.getText().toString());

        // Finishing the page hides the loader and clears both loading texts.
        client.onPageFinished(webView, "http://localhost:4200/orders");
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals("", text.getText().toString());
        assertEquals("", text2.getText().toString());
    }
}
