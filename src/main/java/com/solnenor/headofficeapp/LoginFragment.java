/*
 * Runs the app's sign-in screen. It checks an email and password, asks the server to send a
 * one-time code, exchanges that code for an access token and a refresh token, and then hands the
 * access token to the web view fragment. CurrentState.Current decides what Connect does;
 * onCreateView sets it from the UserEmail and RefreshToken saved in the "HeadOffice" preferences.
 * When a refresh token is held, UserLoginTask first posts the credentials to the verify URL and
 * then chains to UserLoginRefreshTokenTask. Without one, it requests a code and switches the form
 * to code entry, which attemptLoginCode submits through UserLoginCodeTask. The AsyncTask
 * subclasses share the fragment's fields; each onPostExecute runs on the UI thread and clears its
 * guard field so that a new attempt can start.
 */
package com.solnenor.headofficeapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {

    /**
     * Charset name shared by every URLEncoder call and by the writers that send the request
     * bodies.
     */
    private static final String UTF8 = "UTF-8";
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Preferences file opened in onCreateView. UserLoginTask writes the accepted email here and
     * UserLoginCodeTask writes the refresh token, and the next onCreateView reads both back.
     */
    private SharedPreferences settings;
    /**
     * Current is set to INIT (0, no email), HAS_USER (1, email known), HAS_PASSWORD (2, waiting
     * for the code) or HAS_REFRESHTOKEN (3, refresh token held).
     */
    private LoginState CurrentState;

    /**
     * Host activity, cast in onAttach, so attaching to any other activity type throws
     * ClassCastException. It supplies the fragment manager and the web view and login fragments
     * used in switchFragment.
     */
    private MainActivity context;
    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mSmsCodeView;
    private TextView mResetPass;
    private TextView mErrorText;
    private Button mConnectBtn;
    private ImageButton mEditButton;
    private FrameLayout mEmailLayout;
    private LinearLayout mSendNewCodeLayout;
    private View view;

    private WebView mWebView;

    private Button mSendSmsBtn;
    private Button mSendEmailBtn;

    /**
     * Credentials captured by attemptLogin; the resend buttons reuse them, so they reflect the
     * form at the last login attempt rather than the current text.
     */
    private String LoginUsername;
    private String LoginPassword;
    /**
     * Channel reported by the server in "sentVia". It is written during sendAuthCode's background
     * work and read by the delayed runnable that picks which resend button to show.
     */
    private int LoginAuthType = 0;

    /**
     * Access token from the last successful code or refresh exchange; webviewLogin passes it on.
     */
    private String UserToken;
    /**
     * Loaded from preferences, replaced after a code login and set to null in memory when a
     * refresh fails; UserLoginTask receives the value current at attemptLogin time.
     */
    private String RefreshToken;
    /**
     * Email accepted in this session (or restored at start); attemptLoginCode refuses to submit a
     * code while it is null.
     */
    private String UserEmail;

    /**
     * Guard fields: a non-null value means that request is in flight. attemptLogin and
     * attemptLoginCode return early while theirs is set, and each task's onPostExecute nulls its
     * own.
     */
    private UserLoginTask mAuthTask = null;
    private UserLoginCodeTask mAuthTaskCode = null;
    private UserLoginRefreshTokenTask mAuthTaskRefreshToken = null;

    /**
     * Created on the UI thread in onCreateView, so the runnable posted by
     * sendAuthCode.onPostExecute runs on the main thread and may touch views.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super.onAttach so that onCreateView, which runs later, can read
        // preferences through it.
        this.context = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        this.view = view;

        // A fresh state object on every view creation; the saved preferences read below then
        // decide which step the form resumes at.
        CurrentState = new LoginState();
        // The same file holds UserEmail and RefreshToken.
        settings = context.getApplicationContext().getSharedPreferences("HeadOffice", Context.MODE_PRIVATE);
        // Both reads give null when the key was never written, which leaves the form at its
        // starting step.
        UserEmail = settings.getString("UserEmail", null);
        RefreshToken = settings.getString("RefreshToken", null);

        // Set up the login form.
        mEmailView = view.findViewById(R.id.email);
        mPasswordView = view.findViewById(R.id.password);
        mSmsCodeView = view.findViewById(R.id.smsCode);
        mConnectBtn = view.findViewById(R.id.connect);
        mResetPass = view.findViewById(R.id.resetPassword);
        mErrorText = view.findViewById(R.id.errorText);
        mEditButton = view.findViewById(R.id.editButton);
        mEmailLayout = view.findViewById(R.id.EmailLayout);
        mSendNewCodeLayout = view.findViewById(R.id.sendNewCodeLayout);
        mSendSmsBtn = view.findViewById(R.id.sendSms);
        mSendEmailBtn = view.findViewById(R.id.sendEmail);

        mErrorText.setText("");

        // A saved email locks the email field and starts at the password step. A refresh token
        // only raises the state to HAS_REFRESHTOKEN when an email was also saved.
        if (UserEmail != null) {
            CurrentState.Current = LoginState.HAS_USER;
            mEmailView.setEnabled(false);
            mEmailView.setText(UserEmail);
            mEditButton.setVisibility(View.VISIBLE);
            mPasswordView.requestFocus();

            if (RefreshToken != null)
                CurrentState.Current = LoginState.HAS_REFRESHTOKEN;
        }

        // The keyboard's Done or Enter on the password field always calls attemptLogin, even in
        // the code step, unlike the Connect button.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Hides the keyboard for whichever of the three fields has focus, then dispatches by
        // state. Only HAS_PASSWORD submits the code; INIT, HAS_USER and HAS_REFRESHTOKEN all run
        // attemptLogin, and any other value does nothing.
        mConnectBtn.setOnClickListener(v -> {
            EditText editText;
            if (mEmailView.hasFocus()) {
                editText = mEmailView;
            } else if (mPasswordView.hasFocus()) {
                editText = mPasswordView;
            } else if (mSmsCodeView.hasFocus()) {
                editText = mSmsCodeView;
            } else  editText = null;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (editText != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            switch( CurrentState.Current )
            {
                case LoginState.INIT:
                    attemptLogin();
                    break;
                case LoginState.HAS_USER:
                    attemptLogin();
                    break;
                case LoginState.HAS_PASSWORD:
                    attemptLoginCode();
                    break;
                case LoginState.HAS_REFRESHTOKEN:
                    attemptLogin();
                    break;

            }
        });

        // Opens the web view fragment in its password-reset mode, passing no token.
        mResetPass.setOnClickListener(view1 -> {
            Fragment webviewFragment = context.getWebViewFragment();
            Bundle bundle = new Bundle();
            // The web view fragment reads LoginState; RESET_PASSWORD here, LOGIN in webviewLogin.
            bundle.putInt("LoginState", LoginState.RESET_PASSWORD);
            webviewFragment.setArguments(bundle);

            switchFragment(webviewFragment);
        });

        // Unlocks and clears the email field and returns to INIT. The stored RefreshToken is kept,
        // but because the state is no longer HAS_REFRESHTOKEN, the next UserLoginTask takes the
        // send-code path.
        mEditButton.setOnClickListener(v -> {
            mEditButton.setVisibility(View.GONE);
            mEmailView.setEnabled(true);
            mEmailView.setText("");
            CurrentState.Current = LoginState.INIT;
            UserEmail = null;
        });

        // 1 = send the code by e-mail, 0 = send it by SMS
        mSendEmailBtn.setOnClickListener(v ->
                new sendAuthCode(LoginUsername,LoginPassword,1).execute());

        // The resend row holding these buttons is only made visible after a successful send, so
        // LoginUsername and LoginPassword have been set by then.
        mSendSmsBtn.setOnClickListener(v ->
                new sendAuthCode(LoginUsername,LoginPassword,0).execute());

        handler = new Handler();

        return view;
    }
    /**
     * Cross-fades from the login fragment to the given one. show and hide only change visibility,
     * so both fragments must already be added to the activity's fragment manager.
     */
    private void switchFragment(Fragment fragment) {
        final FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, R.anim.fade_out_long);
        transaction.show(fragment);
        transaction.hide(context.getLoginFragment());

        transaction.commit();
    }

    /**
     * Validates the form and starts UserLoginTask, whose branch depends on CurrentState and the
     * RefreshToken captured here.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        LoginUsername = mEmailView.getText().toString();
        LoginPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(LoginPassword) && !isPasswordValid(LoginPassword)) {
            mPasswordView.setError(getString(R.string.error_incorrect_login));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(LoginUsername)) {
            mEmailView.setError(getString(R.string.error_incorrect_login));
            focusView = mEmailView;
            cancel = true;
        }
        else if (!isEmailValid(LoginUsername)) {
            mEmailView.setError(getString(R.string.error_incorrect_login));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Passes the refresh token as held now; later changes to RefreshToken do not reach
            // this task.
            mAuthTask = new UserLoginTask(LoginUsername,LoginPassword,RefreshToken);
            mAuthTask.execute((Void) null);

        }
    }

    /**
     * Submits the one-time code for UserEmail through UserLoginCodeTask.
     */
    private void attemptLoginCode() {
        // A code can only be submitted for an email whose credentials were accepted in this
        // session; otherwise the password step starts again.
        if( UserEmail == null ) {
            // Falling back to HAS_USER makes attemptLogin request a new code before any code is
            // accepted.
            CurrentState.Current = LoginState.HAS_USER;
            attemptLogin();
            return;
        }

        if (mAuthTaskCode != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // An empty code shows the code hint as an error and sends nothing.
        String code = mSmsCodeView.getText().toString();
        if( code.length() > 0 ) {
            mAuthTaskCode = new UserLoginCodeTask(UserEmail, code);
            mAuthTaskCode.execute((Void) null);
        } else
        {
            mSmsCodeView.setError(getString(R.string.smsHint));
            mSmsCodeView.requestFocus();
        }
    }

    /**
     * Delegates to validate; any string matching the pattern is accepted.
     */
    private boolean isEmailValid(String email) {
        return validate(email);
    }

    /**
     * True only for lengths of 5 or more characters.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }
    /**
     * find() acts as a whole-string match because the pattern is anchored with ^ and $; it is
     * public and static, so it needs no fragment instance.
     */
    public static boolean validate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.find();
    }

    /**
     * Reads the stream line by line and adds "\n" after each line, the last one included. On a
     * read error it logs and returns what was read so far. The finally block always closes the
     * stream. sendAuthCode uses this to read its response.
     */
    public String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Hands the access token to the web view fragment under "AccessToken", in LOGIN mode, and then
     * switches to it.
     */
    private void webviewLogin(String UserToken) {
        Fragment webviewFragment = context.getWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("LoginState", LoginState.LOGIN);
        bundle.putString("AccessToken", UserToken);

        webviewFragment.setArguments(bundle);

        switchFragment(webviewFragment);
    }
    /**
     * Returns the form to the email-and-password step, shows the given error text and clears
     * mAuthTask. CurrentState is left unchanged; if it is still HAS_PASSWORD, the next Connect
     * reaches attemptLoginCode, finds UserEmail null and restarts the password step.
     */
    private void resetLoginActivity(String ErrorText)
    {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mResetPass.setVisibility(View.VISIBLE);
        mEmailLayout.setVisibility(View.VISIBLE);
        mPasswordView.setVisibility(View.VISIBLE);
        mPasswordView.setText("");

        mSmsCodeView.setVisibility(View.GONE);

        mErrorText.setText(ErrorText);
        mAuthTask = null;

        // Only the in-memory email is cleared; the next Connect in state 2 goes through the
        // password step again.
        UserEmail = null;
    }

    /**
     * Exchanges the email and one-time code at the identity login URL for access and refresh
     * tokens, persists the refresh token and opens the web view on success.
     */
    public class UserLoginCodeTask extends AsyncTask<Void, Void, String> {
        private final String mEmail;
        private final String mCode;
        /**
         * Resolved from resources when the task is constructed on the UI thread, before any
         * background work starts.
         */
        private String LoginURL = getResources().getString(R.string.identityLoginURL);

        UserLoginCodeTask(String email, String code) {
            mEmail = email;
            mCode = code;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Builds a form-urlencoded body, encoding each key and value separately. For example,
            // the scope "admin_api offline_access" is sent as admin_api+offline_access because
            // URLEncoder turns spaces into '+'.
            try {
                String data = URLEncoder.encode("client_id", UTF8)
                        + "=" + URLEncoder.encode("client", UTF8);

                data += "&" + URLEncoder.encode("client_secret", UTF8)
                        + "=" + URLEncoder.encode("secret", UTF8);

                data += "&" + URLEncoder.encode("grant_type", UTF8)
                        + "=" + URLEncoder.encode("password", UTF8);

                data += "&" + URLEncoder.encode("scope", UTF8)
                        + "=" + URLEncoder.encode("admin_api" + " " + "offline_access" , UTF8);

                data += "&" + URLEncoder.encode("username", UTF8)
                        + "=" + URLEncoder.encode(mEmail, UTF8);

                // The password parameter carries a fixed value here; the user's proof in this
                // request is the code field.
                data += "&" + URLEncoder.encode("password", UTF8)
                        + "=" + URLEncoder.encode("1", UTF8);

                data += "&" + URLEncoder.encode("code", UTF8)
                        + "=" + URLEncoder.encode(mCode, UTF8);

                String returnString;
                HttpURLConnection urlConnection;

                URL url = new URL(LoginURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // Send the post body
                urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );

                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                // HttpURLConnection throws from getInputStream for 4xx and 5xx status codes, so a
                // rejected code lands in the catch and returns "EMPTY".
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // readStream joins the lines without separators, which is enough for Gson to parse
                // a JSON body.
                returnString = readStream(in);
                in.close();
                urlConnection.disconnect();
                return returnString;
            }catch (Exception e)
            {
                Log.e("UserLoginTaskCode", e.toString());
                // Marker string that onPostExecute checks to tell a failed request from a response
                // body.
                return "EMPTY";
            }
        }

        @Override
        protected void onPostExecute(final String resultJson) {
            // Cleared first so that every branch below allows a new code submission.
            mAuthTaskCode = null;

            // On a network or HTTP failure the form resets with the generic error. The state stays
            // HAS_PASSWORD and UserEmail becomes null, so the next Connect goes through the
            // password step again.
            if( resultJson.equals("EMPTY") )
            {
                resetLoginActivity(getString(R.string.ErrorOccurred));
                UserToken = null;
            }
            else {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject resultObject = parser.parse(resultJson).getAsJsonObject();

                    // A missing key makes get return null, and getAsString then throws into the
                    // catch. If access_token is present but refresh_token is missing, UserToken is
                    // set first and then cleared again in the catch.
                    UserToken = resultObject.get("access_token").getAsString();
                    RefreshToken = resultObject.get("refresh_token").getAsString();

                    //saving RefreshToken to device
                    SharedPreferences.Editor editor = settings.edit();
                    // apply writes the preferences asynchronously; the in-memory RefreshToken
                    // field is already updated for this session.
                    editor.putString("RefreshToken", RefreshToken );
                    editor.apply();

                    // The next login, in this session or after a restart, takes the
                    // verify-and-refresh path instead of requesting a code.
                    CurrentState.Current = LoginState.HAS_REFRESHTOKEN;
                }
                catch (Exception e)
                {
                    Log.e("JSON", e.toString());
                    UserToken = null;
                }

                // Both branches reset the form, but only a token clears the code field and opens
                // the web view.
                if (UserToken == null)
                    resetLoginActivity("");
                else {
                    resetLoginActivity("");

                    mSmsCodeView.setText("");
                    if( mSmsCodeView.hasFocus() )
                        mSmsCodeView.clearFocus();

                    webviewLogin(UserToken);
                }
            }
        }

        @Override
        protected void onCancelled() {
            resetLoginActivity("");
        }
    }

    /**
     * Exchanges the held refresh token for a new access token at the identity login URL; only the
     * token and the fixed client values go into the body.
     */
    public class UserLoginRefreshTokenTask extends AsyncTask<Void, Void, String> {
        private final String mEmail;
        private final String mPassword;
        private final String mRefreshToken;
        private String LoginURL = getResources().getString(R.string.identityLoginURL);

        UserLoginRefreshTokenTask(String email, String password, String refreshToken) {
            mEmail = email;
            mPassword = password;
            mRefreshToken = refreshToken;
        }


        @Override
        protected String doInBackground(Void... params) {
            try {
                String data = URLEncoder.encode("client_id", UTF8)
                        + "=" + URLEncoder.encode("client", UTF8);

                data += "&" + URLEncoder.encode("client_secret", UTF8)
                        + "=" + URLEncoder.encode("secret", UTF8);

                data += "&" + URLEncoder.encode("grant_type", UTF8)
                        + "=" + URLEncoder.encode("refresh_token", UTF8);

                // A null mRefreshToken makes encode throw, so the task reports "EMPTY" and
                // onPostExecute falls back to the code path.
                data += "&" + URLEncoder.encode("refresh_token", UTF8)
                        + "=" + URLEncoder.encode(mRefreshToken, UTF8);

                String returnString;
                HttpURLConnection urlConnection;

                URL url = new URL(LoginURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // Send the post body
                urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );

                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                returnString = readStream(in);
                in.close();
                urlConnection.disconnect();
                return returnString;
            }catch (Exception e)
            {
                Log.e("UserLoginTaskCode", e.toString());
                return "EMPTY";
            }
        }

        @Override
        protected void onPostExecute(final String resultJson) {
            mAuthTaskRefreshToken = null;

            // A failed refresh drops both tokens in memory only (the preferences keep the old
            // one), moves to HAS_PASSWORD and reruns attemptLogin. With RefreshToken now null,
            // that run requests a new code.
            if( resultJson.equals("EMPTY") )
            {
                RefreshToken = null;
                UserToken = null;
                CurrentState.Current = LoginState.HAS_PASSWORD;
                attemptLogin();
            }
            else {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject resultObject = parser.parse(resultJson).getAsJsonObject();

                    // Only the access token is taken; the stored refresh token is left as it was.
                    UserToken = resultObject.get("access_token").getAsString();
                }
                catch (Exception e)
                {
                    Log.e("JSON", e.toString());
                }

                if (UserToken == null)
                    resetLoginActivity("");
                else {
                    // Focus is cleared from both credential fields before the form resets and the
                    // web view takes over.
                    if( mEmailView.hasFocus() )
                        mEmailView.clearFocus();

                    if( mPasswordView.hasFocus() )
                        mPasswordView.clearFocus();

                    resetLoginActivity("");
                    webviewLogin(UserToken);
                }
            }
        }

        @Override
        protected void onCancelled() {
            resetLoginActivity("");
        }
    }

    /**
     * Asks the server to check the credentials and send a one-time code. authType 0 asks for SMS
     * and 1 for e-mail, while a negative value omits the field. Only the resend buttons run it
     * through execute(); UserLoginTask calls doInBackground and onPostExecute directly.
     */
    public class sendAuthCode extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mPassword;
        private final int mAuthType;
        private String SendCodeURL = getResources().getString(R.string.identitySendCodeURL);

        sendAuthCode( String email, String password, int authType ) {
            mEmail = email;
            mPassword = password;
            mAuthType = authType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides the resend row while a resend is in progress. This only runs through
            // execute(), so the direct calls from UserLoginTask skip it.
            mSendNewCodeLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String data;

                // A negative auth type leaves the channel choice to the server
                if ( mAuthType >= 0) {
                    data = URLEncoder.encode("username", UTF8)
                            + "=" + URLEncoder.encode(mEmail, UTF8);

                    data += "&" + URLEncoder.encode("password", UTF8)
                            + "=" + URLEncoder.encode(mPassword, UTF8);

                    data += "&" + URLEncoder.encode("authType", UTF8)
                            + "=" + URLEncoder.encode(String.valueOf(mAuthType), UTF8);
                }
                else {
                    data = URLEncoder.encode("username", UTF8)
                            + "=" + URLEncoder.encode(mEmail, UTF8);

                    data += "&" + URLEncoder.encode("password", UTF8)
                            + "=" + URLEncoder.encode(mPassword, UTF8);
                }

                String returnString = "";
                HttpURLConnection urlConnection;

                URL url = new URL(SendCodeURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // Send the post body
                urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );

                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                // convertStreamToString also closes the response stream.
                returnString = convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));

                JsonParser parser = new JsonParser();
                // A body that is not a JSON object throws to the outer catch and returns false;
                // only a missing or non-numeric "sentVia" is tolerated by the inner catch, which
                // keeps the previous LoginAuthType.
                JsonObject resultObject = parser.parse(returnString).getAsJsonObject();
                try {
                    LoginAuthType = resultObject.get("sentVia").getAsInt();
                }
                catch (Exception e)
                {
                    Log.e("JSON", e.toString());
                }

                // Only status 200 counts as sent; status codes of 400 and above have already
                // thrown from getInputStream.
                return urlConnection.getResponseCode() == 200;
            } catch (Exception e) {
                Log.e("UserLoginTask", e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // After 5000 ms, shows the resend row with the button for the other channel: sentVia 1
            // shows only SMS and 0 shows only e-mail. Any other value leaves both buttons as they
            // were.
            if( success )
            {
                // Offer resending the code through the other channel after a delay
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mSendNewCodeLayout.setVisibility(View.VISIBLE);

                        switch (LoginAuthType)
                        {
                            case 1:
                                mSendEmailBtn.setVisibility(View.GONE);
                                mSendSmsBtn.setVisibility(View.VISIBLE);
                                break;
                            case 0:
                                mSendEmailBtn.setVisibility(View.VISIBLE);
                                mSendSmsBtn.setVisibility(View.GONE);
                        }
                    }
                }, 5000);
            }
            else
            {
                mErrorText.setText(getString(R.string.ErrorOccurred));
            }
        }

        /**
         * Cancellation resets the whole form, not just the resend row.
         */
        @Override
        protected void onCancelled() {
            resetLoginActivity("");
        }
    }

    /**
     * Checks the credentials. With no held refresh token, it requests a code and switches the form
     * to code entry. With one, it verifies the password and then chains to the refresh-token
     * exchange.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mPassword;
        private final String mRefreshToken;
        private String VerifyURL = getResources().getString(R.string.identityVerifyURL);
        private String SendCodeURL = getResources().getString(R.string.identitySendCodeURL);

        UserLoginTask(String email, String password, String refreshToken) {
            mEmail = email;
            mPassword = password;
            mRefreshToken = refreshToken;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The send-code branch is taken unless the state is HAS_REFRESHTOKEN and a token was
            // captured. It runs sendAuthCode's request inline on this background thread and
            // returns its result.
            if ( (CurrentState.Current != LoginState.HAS_REFRESHTOKEN) || (mRefreshToken == null)) {
                try {

                    return new sendAuthCode(mEmail, mPassword, -1).doInBackground();

                } catch (Exception e) {
                    Log.e("UserLoginTask", e.toString());
                }

            }
            else
            {
                // Posts the credentials to the verify URL and reads only the status code. 200 sets
                // HAS_REFRESHTOKEN and returns true; any other status sets HAS_USER and returns
                // false.
                try {
                    String data = URLEncoder.encode("username", UTF8)
                            + "=" + URLEncoder.encode(mEmail, UTF8);

                    data += "&" + URLEncoder.encode("password", UTF8)
                            + "=" + URLEncoder.encode(mPassword, UTF8);

                    URL url;
                    HttpURLConnection urlConnection;

                    url = new URL(VerifyURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);

                    // Send the post body
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    os.close();

                    if (urlConnection.getResponseCode() == 200) {
                        // State written here is read by onPostExecute, which AsyncTask runs on the
                        // UI thread after doInBackground finishes.
                        CurrentState.Current = LoginState.HAS_REFRESHTOKEN;
                        return true;
                    }
                    else
                    {
                        CurrentState.Current = LoginState.HAS_USER;
                    }

                } catch (Exception e) {
                    Log.e("UserLoginTask", e.toString());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before branching so that the refresh-failure fallback, which calls
            // attemptLogin, is not blocked by this task.
            mAuthTask = null;

            Log.i("UserLoginTask", success.toString());

            if (success) {
                Log.i("UserLoginTask", ( " state: " + CurrentState.Current));

                // The state set in doInBackground tells which branch succeeded: HAS_REFRESHTOKEN
                // means the password was verified, and anything else means a code was sent.
                if( CurrentState.Current == LoginState.HAS_REFRESHTOKEN )
                {
                    // Stored in the guard field and run with the refresh token this task captured
                    // at attemptLogin time.
                    mAuthTaskRefreshToken = new UserLoginRefreshTokenTask(mEmail,mPassword,mRefreshToken);
                    mAuthTaskRefreshToken.execute();
                }
                else {
                    mEmailLayout.setVisibility(View.GONE);
                    mPasswordView.setVisibility(View.GONE);
                    mSmsCodeView.setVisibility(View.VISIBLE);
                    mResetPass.setVisibility(View.INVISIBLE);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard open so the code can be typed right away.
                    imm.toggleSoftInputFromWindow(mSmsCodeView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

                    mSmsCodeView.requestFocus();

                    mErrorText.setText("");

                    // Persisted so that the next onCreateView starts with the email locked at the
                    // password step.
                    UserEmail = mEmail;
                    //saving UserEmail to device
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("UserEmail", UserEmail);
                    editor.apply();

                    mEmailView.setEnabled(false);
                    mEditButton.setVisibility(View.VISIBLE);

                    // From here Connect submits the code through attemptLoginCode.
                    CurrentState.Current = LoginState.HAS_PASSWORD;

                    // Calls onPostExecute(true) directly, without running a request, to schedule
                    // the resend row. LoginAuthType was already set by the inline send in
                    // doInBackground because it is a shared fragment field.
                    new sendAuthCode(mEmail,mPassword, -1).onPostExecute(true);
                }
            } else {
                // A rejected verify or send shows the login error and clears UserEmail; the email
                // field stays as entered.
                mErrorText.setText(getString(R.string.error_incorrect_login));
                UserEmail = null;
            }
        }

        @Override
        protected void onCancelled() {
            // Resetting the form also clears mAuthTask so a new attempt can run.
            resetLoginActivity("");
        }
    }

    /**
     * Concatenates all lines without separators. On a read error it logs and returns an empty
     * string, which the JSON parse in UserLoginCodeTask or UserLoginRefreshTokenTask then fails
     * on. It does not close the stream; its callers close it afterwards.
     */
    private static String readStream(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("Error", e.toString());
            return "";
        }
        return sb.toString();
    }
}
