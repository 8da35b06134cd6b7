/*
 * Shows a web app in a WebView and drives it from the login state held in its arguments bundle.
 * When the view is created, and again each time the fragment becomes visible, the "LoginState"
 * argument picks the action: INIT loads the home page, LOGIN passes the AccessToken into the
 * page's JavaScript, and RESET_PASSWORD calls the page's reset function. On being shown in the
 * LOGIN state it also clears cookies and shows the loader for about five seconds. The page calls
 * back through JSInterface.logOut, which uses MainActivity's getters to hide this fragment and
 * show the login fragment. A WebViewClient keeps same-host links in the view, sends other hosts to
 * outside apps, and shows a loader, with a slow-loading message after ten seconds, while pages
 * load.
 */
package com.solnenor.headofficeapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class WebViewFragment extends Fragment
{

    /**
     * Format string run through evaluateJavascript or a javascript: URL; %s receives the access
     * token as it is, between single quotes.
     */
    public static final String SET_TOKEN = "window.appCompRef.component.setToken('%s');";
    public static final String RESET_PASS = "window.appCompRef.component.resetPassword();";
    /**
     * Recreated on every setLoaderVisible call; the fields only hold the latest fade.
     */
    AlphaAnimation inAnimation, outAnimation;
    private WebView mWebView;
    private JavaScriptInterface JSInterface;
    private View view;
    /**
     * The hosting activity, set in onAttach; the cast requires the fragment to live in
     * MainActivity.
     */
    private MainActivity context;
    private LinearLayout mLoaderLayout;

    /**
     * Created in onCreateView on the main thread; loadingTimeoutTask is posted when a page starts
     * and removed when it finishes.
     */
    private Handler handler;
    private Runnable loadingTimeoutTask;

    private TextView mLoadingText;
    private TextView mLoadingText2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Set before super.onAttach; onCreateView later uses it for the window flags, and
        // JSInterface uses it for the fragment manager and the getters.
        context = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = view.findViewById(R.id.MainWebView);
        mLoaderLayout = view.findViewById(R.id.LoaderLayout);
        mLoadingText = view.findViewById(R.id.LoadingText);
        mLoadingText2 = view.findViewById(R.id.LoadingText2);

        handler = new Handler();
        // Only changes the second loading text; the loader itself stays visible until
        // onPageFinished.
        loadingTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                mLoadingText2.setText(R.string.LoadingLonger);
                Log.i("WebViewFragment", "Handler Run ");
            }
        };

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript has to be on for the appCompRef calls below and for page scripts to reach
        // JSInterface.
        webSettings.setJavaScriptEnabled(true);
        JSInterface = new JavaScriptInterface(getContext());
        // Exposed to page scripts as window.JSInterface; from API 17 on, only methods marked
        // @JavascriptInterface, here logOut, can be called.
        mWebView.addJavascriptInterface(JSInterface, "JSInterface");

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // LOAD_DEFAULT uses the cache under normal HTTP cache rules.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setGeolocationEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

        webSettings.setDatabaseEnabled(true);
        mWebView.playSoundEffect(134217728);

        mWebView.setWebViewClient(new WebViewClient()
        {
            // starts the app, or opens the Play Store / browser when the app is not installed
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Any URL containing this service path hands off to the named package instead of
                // loading in the view; returning true tells the WebView not to load it.
                if (url.contains("SolnenorMobile.asmx"))
                {
                    // getLaunchIntentForPackage returns null when the package is not installed,
                    // which leads to the store listing below.
                    Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.net.netlunchmobile");
                    if (launchIntent != null)
                    {
                        startActivity(launchIntent);//null pointer check in case package name was not found
                    }
                    else
                    {
                        String packageName = "com.net.netlunchmobile";
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                        // A market: URI needs a store app; without one, ActivityNotFoundException
                        // falls back to the same listing as a web URL.
                        try
                        {
                            startActivity(marketIntent);
                        }
                        catch (ActivityNotFoundException nf)
                        {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
                                    ("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(browserIntent);
                        }
                    }

                    return true;
                }
                else if (!Uri.parse(getString(R.string.SolneNorCloudHome)).getHost().equals(Uri.parse(url).getHost()))
                {
                    // outside sites open in the browser, away from JSInterface
                    try
                    {
                        // The host test above compares hosts only: a mailto: link has no host, so
                        // equals gets null and it goes to an outside app, while any path on the
                        // home host stays in the view.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (ActivityNotFoundException nf)
                    {
                        // With no app to handle the link it is dropped, and the view stays on its
                        // current page because true is still returned below.
                        Log.i("WebViewFragment", "No app opens " + url);
                    }
                }
                else
                {
                    // Loading the URL here and returning true keeps the navigation inside this
                    // view.
                    mWebView.loadUrl(url);

                }
                return true;
            }

            //shows / hides the loader while a page loads
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Log.i("WebViewFragment", "onPageStarted "+url);
                setLoaderVisible(true);
                // Posted on each page start; if more than one copy is queued, removeCallbacks in
                // onPageFinished clears all of them.
                handler.postDelayed(loadingTimeoutTask, 10000);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.i("WebViewFragment", "onPageFinished " + url);
                setLoaderVisible(false);
                // Both texts are cleared so the next load starts without the slow-loading message.
                mLoadingText.setText("");
                handler.removeCallbacks(loadingTimeoutTask);
                mLoadingText2.setText("");
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());

        // Turns on hardware acceleration for the whole activity window, which the hardware layer
        // below depends on.
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // From KitKat the view gets a hardware layer; older versions draw it in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }



        // getInt returns 0 when the key is missing, and 0 equals INIT, so a bundle without the key
        // loads the home page.
        Bundle bundle = getArguments();

        int state = bundle.getInt("LoginState");

        // States with no case here, such as HAS_USER or LOGOUT, load nothing when the view is
        // created.
        switch (state)
        {

            case LoginState.INIT:
                mWebView.loadUrl(getString(R.string.SolneNorCloudHome));
                break;

            case LoginState.LOGIN:
                // A missing AccessToken skips the call; evaluateJavascript exists from KitKat, and
                // older versions run the same script as a javascript: URL.
                String AccessToken = bundle.getString("AccessToken");
                if (AccessToken != null)
                {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        // Example: the token abc gives
                        // window.appCompRef.component.setToken('abc');
                        mWebView.evaluateJavascript(String.format(SET_TOKEN, AccessToken), null);
                    }
                    else
                    {
                        mWebView.loadUrl("javascript:" + String.format(SET_TOKEN, AccessToken));
                    }
                }
                break;

            case LoginState.RESET_PASSWORD:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    mWebView.evaluateJavascript(RESET_PASS, null);
                }
                else
                {
                    mWebView.loadUrl("javascript:" + RESET_PASS);
                }
                break;

        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("WebViewFragment", "onResume");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i("WebViewFragment", "onPause");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.i("WebViewFragment", "onDestroyView");
    }

    /**
     * Called on each show and hide from a fragment transaction; only showing repeats the state
     * action, so returning from the login fragment reloads the page or drives it again.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        Log.i("WebViewFragment", "onHiddenChanged "+hidden);
        if(!hidden) {
            Bundle bundle = getArguments();

            int state = bundle.getInt("LoginState");

            switch (state) {

                case LoginState.INIT:
                    mWebView.loadUrl(getString(R.string.SolneNorCloudHome));
                    break;

                case LoginState.LOGIN:
                    // Clears all web cookies before the new token is applied; createInstance sets
                    // up the cookie sync manager used on older versions.
                    CookieSyncManager.createInstance(getContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();

                    // Shows the loader for about five seconds on a background thread, independent
                    // of page loading; the token call below runs right away, not after the delay.
                    new LoaderTask().execute();
                    String AccessToken = bundle.getString("AccessToken");
                    if (AccessToken != null) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mWebView.evaluateJavascript(String.format(SET_TOKEN, AccessToken), null);
                        } else {
                            mWebView.loadUrl("javascript:" + String.format(SET_TOKEN, AccessToken));
                        }
                    }
                    break;

                case LoginState.RESET_PASSWORD:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript(RESET_PASS, null);
                    } else {
                        mWebView.loadUrl("javascript:" + RESET_PASS);
                    }
                    break;

            }
        }
    }

    public class JavaScriptInterface
    {
        Context mContext;

        JavaScriptInterface(Context c)
        {
            mContext = c;
        }

        @JavascriptInterface
        public void logOut()
        {
            // Shows the login fragment with a fade and hides this one; when this fragment is shown
            // again, onHiddenChanged reruns the current LoginState action.
            FragmentManager fManager = context.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            fragmentTransaction.show(context.getLoginFragment());
            fragmentTransaction.hide(context.getWebViewFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * Each call makes a fresh 200 ms fade, alpha 0 to 1 when showing and 1 to 0 when hiding, and
     * sets the visibility at once.
     */
    public void setLoaderVisible(boolean visible)
    {
        if (visible)
        {
            inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(200);
            mLoaderLayout.setAnimation(inAnimation);
            mLoaderLayout.setVisibility(View.VISIBLE);


        }
        else
        {
            outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(200);
            mLoaderLayout.setAnimation(outAnimation);
            // GONE takes the loader out of the layout, not just out of sight.
            mLoaderLayout.setVisibility(View.GONE);

        }
    }

    /**
     * MainActivity uses this for back navigation; it is null before onCreateView has run.
     */
    public WebView getmWebView()
    {
        return mWebView;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, so the loader appears at once and
     * hides after the background sleeps end.
     */
    private class LoaderTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            setLoaderVisible(true);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            setLoaderVisible(false);


        }

        @Override
        protected Void doInBackground(Void... voids)
        {

            try
            {
                // Five sleeps of one second each give a total of about five seconds.
                for (int i = 0; i < 5; i++)
                {
                    TimeUnit.SECONDS.sleep(1);
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

    }
}
