/*
 * Robolectric tests that drive the profile editing screen against the server started by
 * Host.start, then check the server's own records through Screens.api. One test reaches the screen
 * from the settings button, edits the first name, changes the password through its dialog and
 * saves. It then reads user.json and tries logging in with both passwords. The other test checks
 * that a rejected password keeps the screen open with the server's message, and that an anonymous
 * session ends on the server-error notice.
 */
package com.solreto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.ui.EditProfileActivity;
import com.solreto.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** EditProfileActivity with ChangePasswordDialog: the user's data on the server. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * Builds the screen from its own createIntent and waits until the flipper leaves child 0, so
     * callers see either the loaded form or a notice rather than the first view.
     */
    private EditProfileActivity open() {
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, EditProfileActivity.createIntent(app)).setup().get();
        Host.waitFor(() -> ((ViewFlipper) screen.findViewById(R.id.view_flipper)).getDisplayedChild() > 0);
        return screen;
    }

    private static String field(EditProfileActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Asserting that the dialog closed only shows the submit was taken by the screen; whether the
     * server accepts the password is seen only after the save menu item, as both tests do.
     */
    private static void changePassword(EditProfileActivity screen, String password) {
        screen.findViewById(R.id.text_view_password).performClick();
        Dialog dialog = Screens.dialog(screen, "change_password");
        Screens.submit(dialog, R.id.edit_text_password, password);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedProfileAndPasswordReachTheServer() throws Exception {
        Screens.login("anna@example.com", "secret123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.button_profile_edit).performClick();
        EditProfileActivity screen = Screens.next(EditProfileActivity.class);
        // The profile arrives asynchronously, so the test waits on the e-mail field before reading
        // the name fields, which would still be empty otherwise.
        Host.waitFor(() -> "anna@example.com".equals(field(screen, R.id.edit_text_email)));
        assertEquals("Anna", field(screen, R.id.edit_text_first_name));
        assertEquals("Berger", field(screen, R.id.edit_text_last_name));

        ((EditText) screen.findViewById(R.id.edit_text_first_name)).setText("Anne");
        changePassword(screen, "gentian42");
        // A successful save finishes the activity, so waiting on isFinishing means the server
        // answered before user.json is read back.
        shadowOf(screen).clickMenuItem(R.id.save);
        Host.waitFor(screen::isFinishing);

        assertTrue(Screens.api("GET", "user.json", null).contains("\"first_name\":\"Anne\",\"last_name\":\"Berger\""));
        String login = "{\"data\":{\"email\":\"anna@example.com\",\"password\":\"%s\"}}";
        // 201 for the new password and 422 for the old one show that the password was replaced on
        // the server, not only sent.
        assertTrue(Screens.api("POST", "auth_tokens.json", String.format(login, "gentian42")).startsWith("201"));
        assertTrue(Screens.api("POST", "auth_tokens.json", String.format(login, "secret123")).startsWith("422"));
    }

    @Test
    public void rejectedSaveAndLoggedOutShowTheServersAnswer() throws Exception {
        Screens.login("ben@example.com", "password1");
        EditProfileActivity screen = open();
        changePassword(screen, "short");
        shadowOf(screen).clickMenuItem(R.id.save);
        // "short" has five characters, below the eight the server asks for; its message appears in
        // a snackbar and the screen stays open.
        Screens.shows(screen.findViewById(R.id.coordinator_layout), "The password needs at least 8 characters.");
        assertFalse(screen.isFinishing());

        // With only an anonymous token the profile cannot be loaded, so a freshly opened screen
        // ends on the server-error notice.
        Screens.anonymous();
        assertTrue(Screens.texts(open().findViewById(R.id.notification_view)).contains(app.getString(R.string.notification_server_error_title)));
    }
}
