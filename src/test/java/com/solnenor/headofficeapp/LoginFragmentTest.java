/*
 * Robolectric tests of the login form, each starting MainActivity and using the web page's
 * JSInterface.logOut() to bring the login fragment up, then filling the form, clicking Connect and
 * checking the views, SharedPreferences and an IdentityServer run on this machine. Before each
 * test the server is started on the port of the app's identityLoginURL string with two known
 * users, and it is stopped after, so the app's real HTTP requests reach it. Replies come back on
 * other threads, so waitFor polls a condition while draining the main looper. Timed steps such as
 * the offer to resend a code are moved on with idleFor instead.
 */
package com.solnenor.headofficeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import identity.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest
{
    /**
     * USER with PASSWORD is one of the two accounts given to the server; signIn uses "secret2" for
     * any other email, which matches the second account.
     */
    private static final String USER = "anna@example.com", PASSWORD = "secret1";
    private int port;
    private IdentityServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception
    {
        // The port is taken from the app's own login URL so the server listens exactly where the
        // fragment sends its requests.
        port = new URL(RuntimeEnvironment.getApplication().getString(R.string.identityLoginURL)).getPort();
        server = new IdentityServer(port);
        server.addUser(USER, PASSWORD);
        server.addUser("ben@example.com", "secret2");
        server.start();
    }

    @After
    public void stopServer()
    {
        // Stopping frees the port, which the next test binds again.
        server.stop();
    }

    private SharedPreferences settings()
    {
        // Mode 0 is MODE_PRIVATE; this is the file the tests seed with UserEmail and RefreshToken
        // before startLoggedOut and read back afterwards.
        return RuntimeEnvironment.getApplication().getSharedPreferences("HeadOffice", 0);
    }

    /** Starts the app and shows the login form as the web app does, through JSInterface.logOut(). */
    private void startLoggedOut()
    {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Draining the looper lets the activity's posted fragment work finish before the web
        // view's JavaScript interface is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment.JavaScriptInterface js = (WebViewFragment.JavaScriptInterface)
                shadowOf(activity.getWebViewFragment().getmWebView()).getJavascriptInterface("JSInterface");
        js.logOut();
        shadowOf(Looper.getMainLooper()).idle();
        // Failing here means logOut did not reveal the form, so every later view lookup would be
        // meaningless.
        assertFalse(activity.getLoginFragment().isHidden());
    }

    private <T extends View> T view(int id)
    {
        // Ids are looked up inside the login fragment's own view, not the activity's.
        return activity.getLoginFragment().getView().findViewById(id);
    }

    private String text(int id)
    {
        return String.valueOf(this.<TextView>view(id).getText());
    }

    private void connect(String email, String password)
    {
        // A null email leaves the field untouched, for the cases where a saved email already fills
        // it or the email layout is hidden.
        if (email != null)
            this.<EditText>view(R.id.email).setText(email);
        this.<EditText>view(R.id.password).setText(password);
        // The click only starts the work; callers that expect a server answer must waitFor its
        // effect.
        view(R.id.connect).performClick();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Gives a condition 20 seconds: each round sleeps 20 ms so server threads can reply, then
        // drains the main looper so UI updates they posted run before the next check, and the
        // assertion fails the test once the deadline has passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean shown(int id)
    {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String evaluatedJavascript()
    {
        // Only the last evaluated script is kept, so this is read right after the step expected to
        // produce it.
        return shadowOf(activity.getWebViewFragment().getmWebView()).getLastEvaluatedJavascript();
    }

    private void signIn(String email) throws InterruptedException
    {
        // The code field becoming visible marks that the server accepted the credentials and a
        // code is pending.
        connect(email, email.equals(USER) ? PASSWORD : "secret2");
        waitFor(() -> shown(R.id.smsCode));
    }

    @Test
    public void theResetPasswordLinkOpensTheWebAppsReset()
    {
        startLoggedOut();
        view(R.id.resetPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The reset link hides the form, hands LoginState RESET_PASSWORD to the web fragment as an
        // argument and runs the RESET_PASS script.
        assertTrue(activity.getLoginFragment().isHidden());
        assertFalse(activity.getWebViewFragment().isHidden());
        assertEquals(LoginState.RESET_PASSWORD, activity.getWebViewFragment().getArguments().getInt("LoginState"));
        assertEquals(WebViewFragment.RESET_PASS, evaluatedJavascript());
    }

    @Test
    public void credentialsSendACodeAndOfferTheOtherChannel() throws Exception
    {
        startLoggedOut();
        signIn(USER);

        // After sign-in the server holds a code, the email and password fields are gone and the
        // email is saved.
        assertNotNull(server.pendingCode(USER));
        assertEquals(View.GONE, view(R.id.EmailLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.password).getVisibility());
        assertEquals(USER, settings().getString("UserEmail", null));
        assertFalse(shown(R.id.sendNewCodeLayout));

        // The resend offer stays hidden until 5 seconds of looper time pass; the first code went
        // by SMS, so only the e-mail option is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shown(R.id.sendNewCodeLayout));
        assertEquals(IdentityServer.SMS, (int) server.sentVia(USER));
        assertTrue(shown(R.id.sendEmail));
        assertFalse(shown(R.id.sendSms));
    }

    @Test
    public void badCredentialsGetNoCode() throws Exception
    {
        startLoggedOut();
        String incorrect = activity.getString(R.string.error_incorrect_login);

        // These two inputs are refused on the device: the field errors are checked straight after
        // the click, with no wait for a server.
        connect("anna@example", PASSWORD);
        assertEquals(incorrect, String.valueOf(this.<EditText>view(R.id.email).getError()));

        connect(USER, "abcd");
        assertEquals(incorrect, String.valueOf(this.<EditText>view(R.id.password).getError()));

        // A well-formed but wrong password does reach the server, which answers with the
        // incorrect-login text in errorText and makes no code.
        connect(USER, "wrong-password");
        waitFor(() -> text(R.id.errorText).equals(incorrect));
        assertNull(server.pendingCode(USER));
        assertFalse(shown(R.id.smsCode));
    }

    @Test
    public void theSentCodeSignsInToTheWebApp() throws Exception
    {
        startLoggedOut();
        signIn(USER);

        // Connect with an empty code field sets smsHint as the field's error.
        view(R.id.connect).performClick();
        assertEquals(activity.getString(R.string.smsHint),
                String.valueOf(this.<EditText>view(R.id.smsCode).getError()));

        String code = server.pendingCode(USER);
        this.<EditText>view(R.id.smsCode).setText(code);
        view(R.id.connect).performClick();
        waitFor(() -> activity.getLoginFragment().isHidden());

        assertFalse(activity.getWebViewFragment().isHidden());
        // The access token is cut out of the setToken script and must belong to USER on the
        // server; the whole script must equal SET_TOKEN formatted with it, and a refresh token
        // must now be saved.
        String token = accessTokenOf(evaluatedJavascript());
        assertEquals(USER, server.userOf(token));
        assertEquals(String.format(WebViewFragment.SET_TOKEN, token), evaluatedJavascript());
        assertNotNull(settings().getString("RefreshToken", null));
    }

    @Test
    public void aWrongCodeShowsAnError() throws Exception
    {
        startLoggedOut();
        signIn(USER);

        this.<EditText>view(R.id.smsCode).setText("not-the-code");
        view(R.id.connect).performClick();
        // A code the server refuses shows ErrorOccurred, keeps the web app hidden and saves no
        // refresh token.
        waitFor(() -> text(R.id.errorText).equals(activity.getString(R.string.ErrorOccurred)));
        assertTrue(activity.getWebViewFragment().isHidden());
        assertNull(settings().getString("RefreshToken", null));

        // The password form is back, and Connect asks for a new code.
        assertTrue(shown(R.id.password));
        // The email field is hidden but still holds USER, so only the password is typed again.
        connect(null, PASSWORD);
        waitFor(() -> shown(R.id.smsCode));
    }

    @Test
    public void aMalformedTokenAnswerResetsTheForm() throws Exception
    {
        startLoggedOut();
        signIn(USER);
        String code = server.pendingCode(USER);
        // The identity server is replaced on the same port by one that answers every path with 200
        // and an HTML body, so the token reply cannot be read as JSON.
        server.stop();
        HttpServer html = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        html.createContext("/", exchange -> {
            byte[] body = "<html>Service Unavailable</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        html.start();
        try
        {
            // To the code.
            this.<EditText>view(R.id.smsCode).setText(code);
            view(R.id.connect).performClick();
            // Sending the code against that answer drops the form back to the password field.
            waitFor(() -> shown(R.id.password));
            assertTrue(activity.getWebViewFragment().isHidden());

            // To the refresh token.
            settings().edit().putString("RefreshToken", "saved").commit();
            startLoggedOut();
            connect(null, PASSWORD);
            waitFor(() -> text(R.id.password).isEmpty());
            assertTrue(activity.getWebViewFragment().isHidden());
        }
        finally
        {
            // stop(0) frees the port at once; the @After stop then acts on the first server,
            // stopped earlier.
            html.stop(0);
        }
    }

    private static String accessTokenOf(String javascript)
    {
        // Takes the text between "setToken('" and the next quote, so "setToken('ab12')" gives
        // "ab12".
        int start = javascript.indexOf("setToken('") + "setToken('".length();
        return javascript.substring(start, javascript.indexOf('\'', start));
    }

    @Test
    public void aReturningUserIsSignedInWithTheRefreshToken() throws Exception
    {
        // A saved email plus a refresh token the server really issued sets up a returning user.
        settings().edit().putString("UserEmail", USER)
                .putString("RefreshToken", server.issueRefreshToken(USER)).commit();
        startLoggedOut();
        // The saved email fills the field and locks it.
        assertEquals(USER, text(R.id.email));
        assertFalse(view(R.id.email).isEnabled());

        connect(null, PASSWORD);
        waitFor(() -> activity.getLoginFragment().isHidden());

        assertEquals(USER, server.userOf(accessTokenOf(evaluatedJavascript())));
        // No pending code proves the sign-in went through the refresh token alone.
        assertNull(server.pendingCode(USER));
    }

    @Test
    public void anUnknownRefreshTokenSendsANewCode() throws Exception
    {
        // "unknown" was never issued, so the refresh grant fails and the form falls back to
        // sending a code.
        settings().edit().putString("UserEmail", USER).putString("RefreshToken", "unknown").commit();
        startLoggedOut();

        connect(null, PASSWORD);
        waitFor(() -> shown(R.id.smsCode));
        assertNotNull(server.pendingCode(USER));
        assertTrue(activity.getWebViewFragment().isHidden());
    }

    @Test
    public void resendingSendsByTheOfferedChannel() throws Exception
    {
        startLoggedOut();
        signIn(USER);
        String first = server.pendingCode(USER);
        // Five seconds of looper time bring up the resend offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        view(R.id.sendEmail).performClick();
        // The click hides the offer at once; the server then records EMAIL for the user and holds
        // a new code.
        assertFalse(shown(R.id.sendNewCodeLayout));
        waitFor(() -> Integer.valueOf(IdentityServer.EMAIL).equals(server.sentVia(USER)));
        assertNotEquals(first, server.pendingCode(USER));

        // Each round advances the looper clock by a second, so the offer is awaited without fixing
        // its exact delay; it now offers SMS, the channel not just used.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shown(R.id.sendNewCodeLayout);
        });
        assertTrue(shown(R.id.sendSms));
        assertFalse(shown(R.id.sendEmail));
    }

    @Test
    public void theEditButtonSignsInAsANewEmail() throws Exception
    {
        // Only an email is saved, with no refresh token.
        settings().edit().putString("UserEmail", USER).commit();
        startLoggedOut();

        // Edit unlocks the email field and empties it so another address can be typed.
        view(R.id.editButton).performClick();
        assertTrue(view(R.id.email).isEnabled());
        assertEquals("", text(R.id.email));

        // The new address gets the code, USER gets none, and the saved email is replaced.
        signIn("ben@example.com");
        assertNotNull(server.pendingCode("ben@example.com"));
        assertNull(server.pendingCode(USER));
        assertEquals("ben@example.com", settings().getString("UserEmail", null));
    }
}
