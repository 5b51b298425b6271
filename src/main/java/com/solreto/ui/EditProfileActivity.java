/*
 * Loads the profile returned by UserApi.getUser into editable name and email fields and sends the
 * edited values back to the server. onCreate starts the fetch, and its callbacks either fill the
 * form or show an error page with a retry action. A password confirmed in ChangePasswordDialog is
 * only held in memory until the save menu item builds a new User from the fields. That User is
 * posted through ProfileCallback, which closes the screen on success or shows a Snackbar on error.
 * profileCall holds whichever request is current, so onDestroy can cancel it.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.solreto.api.ApiClient;
import com.solreto.api.UserApi;
import com.solreto.models.ApiWrapper;
import com.solreto.models.User;
import com.solreto.widget.NotificationView;
import com.google.android.material.snackbar.Snackbar;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener, ChangePasswordDialog.PasswordListener, Callback<User>, NotificationView.NotificationActionListener {

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private View passwordView;
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;

    /**
     * Shared by the initial load and the save. updateProfile overwrites it, so onDestroy only
     * cancels the most recent request.
     */
    private Call<User> profileCall;

    /**
     * Stays null unless the dialog confirms a password; once set, it is sent with every later save
     * during this activity's life.
     */
    private String pendingPassword;

    public static Intent createIntent(Context context) {
        return new Intent(context, EditProfileActivity.class);
    }

    private void showChangePasswordDialog() {

        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.show(getSupportFragmentManager(), "change_password");
        dialog.setListener(this);
    }

    private void loadProfile() {

        // Shows the loading page first; onResponse or onFailure on this activity later replaces
        // it.
        viewFlipper.setDisplayedChild(ProfileState.LOADING.ordinal());
        profileCall = ApiClient.create(UserApi.class).getUser();
        profileCall.enqueue(this);
    }

    private void saveProfile() {

        // A fresh User carries only the three form values, plus the password when one was
        // confirmed; any other fields are left as the new object has them.
        User updatedUser = new User();
        updatedUser.setFirstName(firstNameEdit.getText().toString());
        updatedUser.setLastName(lastNameEdit.getText().toString());
        updatedUser.setEmail(emailEdit.getText().toString());

        if (pendingPassword != null) {
            updatedUser.setPassword(pendingPassword);
        }

        updateProfile(updatedUser);
    }

    private void showProfile(User user) {
        firstNameEdit.setText(user.getFirstName());
        lastNameEdit.setText(user.getLastName());
        emailEdit.setText(user.getEmail());
        viewFlipper.setDisplayedChild(ProfileState.CONTENT.ordinal());
    }

    private void updateProfile(User updatedUser) {

        profileCall = ApiClient.create(UserApi.class).updateUser(new ApiWrapper(updatedUser));
        // Uses ProfileCallback rather than this activity, so the save result does not pass through
        // the load handlers that redraw the form.
        profileCall.enqueue(new ProfileCallback());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.text_view_password:
                showChangePasswordDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRetry() {
        loadProfile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_profile_title);

        viewFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);
        firstNameEdit = findViewById(R.id.edit_text_first_name);
        lastNameEdit = findViewById(R.id.edit_text_last_name);
        emailEdit = findViewById(R.id.edit_text_email);
        passwordView = findViewById(R.id.text_view_password);

        passwordView.setOnClickListener(this);

        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_profile, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (profileCall != null) {
            profileCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen and then falls through to return super's result. Save consumes
        // the event and returns true.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.save:
                saveProfile();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(Call<User> call, Response<User> response) {
        if (response.isSuccessful()) {
            User user = response.body();
            showProfile(user);
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(ProfileState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {
        // A cancelled call comes from onDestroy, so the handler returns without touching the
        // views.
        if (call.isCanceled()) {
            return;
        }

        t.printStackTrace();

        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(ProfileState.NOTIFICATION.ordinal());
    }

    @Override
    public void onPasswordConfirmed(String password) {
        pendingPassword = password;
    }

    /**
     * The ordinals index the ViewFlipper's children, so LOADING, CONTENT and NOTIFICATION must
     * stay in the layout's child order.
     */
    private enum ProfileState {
        LOADING,
        CONTENT,
        NOTIFICATION
    }

    private class ProfileCallback implements Callback<User> {

        @Override
        public void onResponse(Call<User> call, Response<User> response) {
            if (response.isSuccessful()) {
                // On success the screen closes without using the returned user body.
                finish();
            } else {
                try {
                    // parseApiError reads the server's error body. If building this message
                    // throws, the catch shows the generic server-error text instead.
                    Snackbar.make(findViewById(R.id.coordinator_layout), ApiClient.parseApiError(EditProfileActivity.this, response.errorBody()).getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Snackbar.make(findViewById(R.id.coordinator_layout), R.string.notification_server_error_description, Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            if (call.isCanceled()) {
                return;
            }

            t.printStackTrace();

            Snackbar.make(findViewById(R.id.coordinator_layout), R.string.notification_no_connection_description, Snackbar.LENGTH_LONG).show();
        }
    }
}
