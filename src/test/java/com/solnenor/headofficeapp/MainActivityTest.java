/*
 * Robolectric tests of how MainActivity switches between the web app fragment and the login
 * fragment: at start, on the web page's logOut, after five minutes without interaction, on
 * recreation, on Back and on a lost connection. Each test builds the activity through a controller
 * kept in a field so that lifecycle steps can be driven. idle() drains the main looper after each
 * step so posted fragment transactions and timers run.
 */
package com.solnenor.headofficeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView()
    {
        return activity.getWebViewFragment().getmWebView();
    }

    private boolean loginShown()
    {
        // The login counts as shown only when it is visible and the web fragment is hidden, both
        // at once.
        return !activity.getLoginFragment().isHidden() && activity.getWebViewFragment().isHidden();
    }

    private void openThePasswordResetFromTheLogin()
    {
        // Reuses the logOut test as a step, then clicks the reset link, which hides the login
        // again and shows the web fragment.
        theWebAppsLogOutShowsTheLogin();
        activity.getLoginFragment().getView().findViewById(R.id.resetPassword).performClick();
        idle();
    }

    @Test
    public void startShowsTheWebAppHomeWithTheLoginHidden()
    {
        WebViewFragment web = activity.getWebViewFragment();
        assertTrue(web.isAdded());
        assertFalse(web.isHidden());
        assertEquals(activity.getString(R.string.SolneNorCloudHome), shadowOf(webView()).getLastLoadedUrl());
        assertTrue(activity.getLoginFragment().isAdded());
        assertTrue(activity.getLoginFragment().isHidden());
    }

    @Test
    public void theWebAppsLogOutShowsTheLogin()
    {
        ((WebViewFragment.JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("JSInterface")).logOut();
        idle();
        assertTrue(loginShown());
    }

    @Test
    public void fiveMinutesWithoutInteractionShowTheLogin()
    {
        // The timer restarts on a touch: four minutes, a touch, then four more is eight in all but
        // only four since the touch, so the login stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(loginShown());

        // One more minute makes five since the touch, and the login appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(loginShown());
    }

    @Test
    public void theFiveMinutesRunOutInTheBackgroundAndEndWithTheActivity()
    {
        // The five minutes run out while the activity is stopped; resuming shows the login.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        controller.start().resume();
        idle();
        assertTrue(loginShown());

        // Nothing waits to run for the destroyed activity.
        activity.onUserInteraction();
        controller.pause().stop().destroy();
        idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aRecreatedActivityKeepsItsTwoFragments()
    {
        openThePasswordResetFromTheLogin();

        // Recreating after the reset flow must keep exactly two fragments, show the web fragment
        // with the home URL and hide the login.
        activity = controller.recreate().get();
        idle();
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertFalse(activity.getWebViewFragment().isHidden());
        assertTrue(activity.getLoginFragment().isHidden());
        assertEquals(activity.getString(R.string.SolneNorCloudHome), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebHistoryOnceSignedIn()
    {
        // Signed out (LoginState INIT): Back asks before leaving, and RatherStay leaves all as it was.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmExit), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(activity.getWebViewFragment().isHidden());

        // Signed in through the login form's reset-password link: LoginState RESET_PASSWORD, login hidden.
        openThePasswordResetFromTheLogin();
        // Two history entries make going back possible; Back then calls goBack once and shows no
        // new dialog, so the latest dialog is still the first one.
        shadowOf(webView()).pushEntryToHistory(activity.getString(R.string.SolneNorCloudHome));
        shadowOf(webView()).pushEntryToHistory("http://localhost:4200/orders");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aLostConnectionOffersARestart()
    {
        // With the default active network the connectivity broadcast shows no dialog.
        activity.sendBroadcast(new Intent(activity.CONNECTIVITY_CHANGE));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network makes the same broadcast show the noConnection dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(activity.CONNECTIVITY_CHANGE));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noConnection), shadowOf(dialog).getMessage().toString());

        // Its negative button starts MainActivity again with FLAG_ACTIVITY_CLEAR_TOP set.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
