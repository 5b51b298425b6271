/*
 * Robolectric tests for the login screen: e-mail login, client-side checks, server and connection
 * errors, the password reset dialog and login with a print subscription. Each test starts with an
 * anonymous token and a fresh LoginActivity built in setUp, and drives it through the submit
 * helper or the dialog helpers in Screens. The view flipper's displayed child tells which view the
 * screen shows: 1 for the form and 2 for the notice, as the assertions use them. Results are
 * checked on AuthHelper, on toasts and snackbars, and on what the server returns for the stored
 * token.
 */
package com.solreto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.AuthHelper;
import com.solreto.ui.LoginActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity: e-mail login, password reset and login with a print subscription. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Screens.anonymous();
        // Built after Screens.anonymous so every test begins logged out with the form showing.
        login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.createIntent(app)).setup().get();
    }

    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    /**
     * Index of the flipper's displayed child; the tests read 1 as the form and 2 as the notice
     * view.
     */
    private int shown() {
        return ((ViewFlipper) login.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    @Test
    public void loginSavesTheUsersTokenAndCloses() throws Exception {
        submit("anna@example.com", "secret123");

        // The screen finishes only after a successful login, so past this wait the token is
        // already stored and user.json is asked with it.
        Host.waitFor(login::isFinishing);
        assertTrue(AuthHelper.isLoggedIn(app));
        assertTrue(Screens.api("GET", "user.json", null).contains("\"email\":\"anna@example.com\""));
    }

    @Test
    public void emptyFieldWrongPasswordAndOffline() {
        submit("anna@example.com", "");
        assertEquals(1, shown()); // nothing sent: the form never left for the loading view

        // The server rejects the password; its message shows in a snackbar, the form stays up and
        // the user is still logged out.
        submit("anna@example.com", "wrong-password");
        Screens.shows(login.findViewById(R.id.coordinator_layout), "Wrong e-mail address or password.");
        assertEquals(1, shown());
        assertFalse(AuthHelper.isLoggedIn(app));

        // With the server stopped the request fails to connect, the flipper moves to the notice,
        // and its action returns to the form without closing the screen.
        Host.stopServer();
        submit("anna@example.com", "secret123");
        Host.waitFor(() -> shown() == 2);
        assertTrue(Screens.texts(login.findViewById(R.id.notification_view)).contains(app.getString(R.string.notification_no_connection_title)));
        Screens.click(login.findViewById(R.id.notification_view), app.getString(R.string.notification_no_connection_action));
        assertEquals(1, shown());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordResetConfirmsAKnownAddressOnly() {
        login.findViewById(R.id.text_view_password_reset).performClick();
        Dialog dialog = Screens.dialog(login, "password_reset");

        // An unknown address brings the server's message as a toast and leaves the dialog open for
        // another try.
        Screens.submit(dialog, R.id.edit_text_email, "nobody@example.com");
        Host.waitFor(() -> "No account uses this e-mail address.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // A known address closes the dialog with the confirmation string as a toast.
        Screens.submit(dialog, R.id.edit_text_email, "ben@example.com");
        Host.waitFor(() -> app.getString(R.string.password_reset_confirmation).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loginWithSubscriptionOpensTheSessionPage() throws Exception {
        login.findViewById(R.id.button_login_subscription).performClick();
        Dialog dialog = Screens.dialog(login, "login_with_subscription");
        ((EditText) dialog.findViewById(R.id.edit_text_subscription_id)).setText("A-1001");

        // A name that does not match the subscription number keeps the dialog open with the
        // server's message.
        Screens.submit(dialog, R.id.edit_text_name, "Huber");
        Host.waitFor(() -> "Subscription number and name do not match.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // Tapped twice before the answer: the second call replaces the first, and one page opens.
        Screens.submit(dialog, R.id.edit_text_name, "Berger");
        // Second tap while the first request is still out; Screens.next takes the one
        // WebViewActivity started, and the assertNull below shows no other was started.
        dialog.findViewById(R.id.button_positive).performClick();
        WebViewActivity web = Screens.next(WebViewActivity.class);
        String url = Screens.page(web.findViewById(R.id.web_view));
        // The page is a session on the service host, and the test server confirms it with the
        // subscription number and name that were entered.
        assertTrue(url, url.startsWith(app.getString(R.string.service_host) + "/api/v4/web/print_abo_sessions/"));
        assertTrue(Screens.http("GET", url, null).contains("Print subscription A-1001 (Berger) is confirmed."));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
