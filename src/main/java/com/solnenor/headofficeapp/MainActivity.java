/*
 * Stacks a web view fragment and a hidden login fragment in one container and switches between
 * them with show and hide. One handler runnable brings the login fragment to the front after five
 * idle minutes, and each user interaction cancels and re-posts it. The web view fragment acts on
 * its "LoginState" argument, which this activity sets to INIT on first start and again on
 * recreation. While the activity is resumed, a receiver checks connectivity broadcasts and offers
 * exit or restart when no network is connected.
 */
package com.solnenor.headofficeapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity
{

    /**
     * Idle delay passed to postDelayed; every user interaction starts this count again from zero.
     */
    public final long FIVE_MINUTES = 5 * 60 * 1000;
    public final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE",
            WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
    private WebViewFragment webViewFragment;
    private LoginFragment loginFragment;
    private InternetReceiver internetReceiver;
    /**
     * Created in onCreate, so it posts to the main thread, where the fragment transaction in the
     * runnable has to run.
     */
    private Handler handler;
    private Runnable hideLoginRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Created once so that onResume and onPause register and unregister the same instance.
        internetReceiver = new InternetReceiver();

        // The restore branch below may replace these instances; the runnable reads the fields when
        // it runs, so it uses whichever pair is current.
        webViewFragment = new WebViewFragment();
        loginFragment = new LoginFragment();

        handler = new Handler();
        hideLoginRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Hiding rather than removing keeps the web view fragment and its page alive
                // behind the login fragment.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(webViewFragment);
                fragmentTransaction.show(loginFragment);
                // The five minutes may run out while the activity is in the background.
                fragmentTransaction.commitAllowingStateLoss();
            }
        };
        // starts the handler, this will show the login fragment after given time.
        startHandler();

        // On recreation super.onCreate has already brought back both fragments under their tags,
        // so adding them again would stack duplicates in the container.
        if (savedInstanceState != null)
        {
            // The fragments come back with the activity; their new web view starts from the home page.
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("WebFragment");
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LoginFragment");
            // Writing into the restored arguments bundle changes the state that WebViewFragment
            // reads in onCreateView and onHiddenChanged.
            webViewFragment.getArguments().putInt("LoginState", LoginState.INIT);
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Bundle bundle = new Bundle();

        bundle.putInt("LoginState", LoginState.INIT);
        webViewFragment.setArguments(bundle);

        // Both fragments share one container; these tags are what the restore branch looks them up
        // by.
        fragmentTransaction.add(R.id.fragment_layout, webViewFragment, "WebFragment");
        fragmentTransaction.add(R.id.fragment_layout, loginFragment, "LoginFragment");

        // Added hidden so the web view shows first; later transactions only swap visibility.
        fragmentTransaction.hide(loginFragment);
        fragmentTransaction.commit();

    }


    public void onBackPressed()
    {
        // Back walks web history only when the login screen is hidden, the state is past INIT and
        // there is a page to return to; otherwise it asks whether to exit.
        if (loginFragment.isHidden() && webViewFragment.getArguments().getInt("LoginState") != LoginState.INIT
                && webViewFragment.getmWebView().canGoBack())
        {
            webViewFragment.getmWebView().goBack();
        }

        else
        {

            AlertDialog.Builder alertDialog;
            // The Material light alert theme exists from API 21; older versions use the default
            // dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            }
            else
            {
                alertDialog = new AlertDialog.Builder(this);
            }

            alertDialog.setMessage(getString(R.string.confirmExit));
            alertDialog.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    System.exit(0);
                    return;
                }
            });
            alertDialog.setNegativeButton(R.string.RatherStay, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    return;
                }
            });
            alertDialog.create().show();
        }
    }


    //Broadcast receiver
    @Override
    protected void onPause()
    {
        super.onPause();
        if (internetReceiver != null)
        {
            // Paired with the registrations in onResume so the receiver is active only while the
            // activity is in the foreground.
            unregisterReceiver(internetReceiver);

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (internetReceiver != null)
        {
            // Two registrations of one receiver; the single unregisterReceiver in onPause removes
            // both filters.
            registerReceiver(internetReceiver, new IntentFilter(CONNECTIVITY_CHANGE));
            registerReceiver(internetReceiver, new IntentFilter(WIFI_STATE_CHANGED));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the pending timer so the runnable cannot run a fragment transaction after the
        // activity is destroyed.
        stopHandler();
    }

    public WebViewFragment getWebViewFragment()
    {
        return webViewFragment;
    }

    public LoginFragment getLoginFragment()
    {
        return loginFragment;
    }


    //called when user interacts with the activity
    public void onUserInteraction()
    {
        super.onUserInteraction();
        //as soon as user interacts with the activity stop the handler.
        stopHandler();
        //restart the handler , this will show the login fragment after given time.
        startHandler();
    }

    /**
     * stops the handler
     */
    public void stopHandler()
    {
        // Removes every queued post of the runnable; with startHandler called right after, at most
        // one timer is pending.
        handler.removeCallbacks(hideLoginRunnable);
    }

    /**
     * shows the login fragment after 5 minutes (300000 milliseconds).
     */
    public void startHandler()
    {
        handler.postDelayed(hideLoginRunnable, FIVE_MINUTES);
    }


    //BroadcastReceiver for checking internet connection.
    private class InternetReceiver extends BroadcastReceiver
    {


        /**
         * Reacts only when no network is connected; a later broadcast while online does nothing,
         * so it does not close a dialog that is already open.
         */
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            if (!isOnline(context))
            {
                AlertDialog.Builder alertDialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                }
                else
                {
                    alertDialog = new AlertDialog.Builder(context);
                }
                alertDialog.setMessage(context.getString(R.string.noConnection));
                alertDialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);

                    }
                });

                alertDialog.setNegativeButton(R.string.restart, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Restart relaunches the app's launcher activity; CLEAR_TOP closes the
                        // activities above an existing instance of it in the task.
                        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(
                                context.getPackageName());

                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(mStartActivity);

                    }
                });
                alertDialog.create().show();
            }

        }

        public boolean isOnline(Context context)
        {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // No active network gives null and thus false; a network that exists must also report
            // isConnected.
            return (netInfo != null && netInfo.isConnected());
        }
    }

}
