/*
 * Settings screen for the account, notifications, downloads, automatic deletion of magazines and
 * about information. onCreate routes every button to one onClick switch, which either starts
 * another screen or runs an action such as logout. onResume refreshes the login state and the
 * download and push counts, so changes made in the other screens show on return. Logout clears the
 * stored token and fetches a fresh one through LogoutCallback. The deletion spinner maps each
 * position to a day count from a resource array and stores that count in Preferences.
 */
package com.solreto.ui;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.auth.DeviceStore;
import com.solreto.auth.Preferences;
import com.solreto.models.AuthToken;
import com.solreto.models.Device;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Day counts from R.array.automatic_delete_days. An array index equals a spinner position, and
     * 0 means automatic deletion is off.
     */
    private int[] deleteDayOptions;
    private Spinner deleteSpinner;
    private TextView downloadsText;
    /**
     * Kept so that a repeated logout or onDestroy can cancel the request still in flight.
     */
    private Call<AuthToken> logoutCall;
    private TextView pushText;
    private ViewFlipper profileFlipper;
    private TextView versionText;

    /**
     * Receives the token requested after logout. On success it saves the new token, flips the
     * profile area and confirms with a toast. On an error reply it shows the message parsed from
     * the API's error body.
     */
    private class LogoutCallback implements Callback<AuthToken> {

        @Override
        public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
            String message;
            Application application;
            if (response.isSuccessful()) {
                AuthHelper.saveToken(SettingsActivity.this, response.body());
                SettingsActivity.this.updateLoginState();
                application = SettingsActivity.this.getApplication();
                message = SettingsActivity.this.getString(R.string.settings_account_logout_confirmation);
            } else {
                application = SettingsActivity.this.getApplication();
                message = ApiClient.parseApiError(SettingsActivity.this, response.errorBody()).getMessage();
            }
            Toast.makeText(application, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(Call<AuthToken> call, Throwable error) {
            // A cancelled call, from a repeated logout or onDestroy, shows no message.
            if (!call.isCanceled()) {
                error.printStackTrace();
                Toast.makeText(SettingsActivity.this.getApplication(), SettingsActivity.this.getString(R.string.notification_no_connection_description), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The order must match the profile ViewFlipper's children: 0 logged out, 1 logged in.
     */
    private enum LoginState {
        LOGGED_OUT,
        LOGGED_IN
    }

    private void setupDeleteSpinner() {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, buildDeleteOptions(this.deleteDayOptions));
        this.deleteSpinner.setAdapter(spinnerAdapter);
        // Selects the position of the stored expiry. A value missing from the array falls back to
        // position 0; if the spinner then reports that selection, onItemSelected stores the value
        // at position 0.
        this.deleteSpinner.setSelection(indexOfValue(this.deleteDayOptions, Preferences.getMagazineExpiry(this)));
    }

    /**
     * Fills the settings_version template with the app name, a version text and a number, in that
     * order.
     */
    private String getVersionLabel() {
        return String.format(getString(R.string.settings_version),
                getString(R.string.app_name),
                        "4.12.0",
                        4938);
    }

    private void openDownloads() {
        startActivity(DeviceSettingsActivity.createIntent(this, DeviceSettingsActivity.SettingsType.DOWNLOADS));
    }

    private void openPushSettings() {
        startActivity(DeviceSettingsActivity.createIntent(this, getResources().getBoolean(R.bool.enable_coupons) ? DeviceSettingsActivity.SettingsType.NOTIFICATIONS_COUPONS : DeviceSettingsActivity.SettingsType.NOTIFICATIONS));
    }

    private void openProfileEdit() {
        Intent intent;
        // An empty edit_profile_url selects the native EditProfileActivity. Otherwise "&token="
        // plus the current token is appended directly, so the configured URL must already have a
        // query part.
        if (getString(R.string.edit_profile_url).isEmpty()) {
            intent = EditProfileActivity.createIntent(this);
        } else {
            intent = WebViewActivity.createIntent(this, getString(R.string.edit_profile_title), getString(R.string.edit_profile_url) + "&token=" + AuthHelper.getToken(this));
        }
        startActivity(intent);
    }

    /**
     * Linear search that returns the first matching index, or 0 when no value matches.
     */
    private int indexOfValue(int[] values, int target) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps a count to a label resource: 0 gives settings_none, 1 to 5 give settings_some, and 6 or
     * more give settings_multiple. For example, 3 downloads show settings_some.
     */
    private int describeCount(int count) {
        if (count == 0) {
            return R.string.settings_none;
        }
        if (count <= 5) {
            return R.string.settings_some;
        }
        return R.string.settings_multiple;
    }

    /**
     * The stored token is cleared before the request, whatever the request's outcome. The profile
     * area changes only when LogoutCallback receives a successful reply.
     */
    private void logout() {
        if (this.logoutCall != null) {
            this.logoutCall.cancel();
        }
        AuthHelper.clearToken(this);
        this.logoutCall = ApiClient.create(AuthApi.class).fetchAuthToken();
        this.logoutCall.enqueue(new LogoutCallback());
    }

    private void openRegistration() {
        startActivity(RegisterActivity.createIntent(this));
    }

    private void sendContactMail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_mail)});
        // The subject uses the same app name, version text and number as the version label.
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.settings_about_contact_subject), getString(R.string.app_name), "4.12.0", 4938));
        // The mailto: data makes the intent resolve to mail apps, while the address and subject
        // travel as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showVoucher() {
        new VoucherDialog().show(getSupportFragmentManager(), "voucher");
    }

    private void showAboutInfo() {
        // Puts the powered-by line above the version label. The comparison skips setting text that
        // is already shown, so repeated taps change nothing.
        String infoText = getString(R.string.settings_powered_by) + '\n' + getVersionLabel();
        if (!this.versionText.getText().equals(infoText)) {
            this.versionText.setText(infoText);
        }
    }

    /**
     * Builds one label per day count in the same order, so a spinner position matches the
     * deleteDayOptions index. For example, {0, 7} gives the "off" label and then the days label
     * filled with 7.
     */
    private ArrayList<String> buildDeleteOptions(int[] values) {
        ArrayList<String> options = new ArrayList<>();
        for (int day : values) {
            if (day == 0) {
                options.add(getString(R.string.automatic_delete_off));
            } else {
                options.add(String.format(getString(R.string.automatic_delete_days), day));
            }
        }
        return options;
    }

    private void refreshStorageInfo() {
        // The counts come from the stored Device: publication ids marked for download and
        // publication ids used for push.
        Device device = DeviceStore.loadDevice(this);
        this.downloadsText.setText(describeCount(device.getDownloadPublicationIds().size()));
        this.pushText.setText(describeCount(device.getPublicationIds().size()));
    }

    private void updateLoginState() {
        this.profileFlipper.setDisplayedChild((AuthHelper.isLoggedIn(this) ? LoginState.LOGGED_IN : LoginState.LOGGED_OUT).ordinal());
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Cases that build a plain intent break out to the shared startActivity below. The rest do
        // their own work and return.
        switch (view.getId()) {
            case R.id.button_voucher:
                showVoucher();
                return;
            case R.id.button_agb:
                intent = WebViewActivity.createIntent(this, getString(R.string.settings_about_agb), getString(R.string.agb_url));
                break;
            case R.id.button_contact:
                sendContactMail();
                return;
            case R.id.button_downloads:
                openDownloads();
                return;
            case R.id.button_imprint:
                intent = WebViewActivity.createIntent(this, getString(R.string.settings_about_imprint), getString(R.string.imprint_url));
                break;
            case R.id.button_login:
                intent = new Intent(this, LoginActivity.class);
                break;
            case R.id.button_logout:
                logout();
                return;
            case R.id.button_profile_edit:
                openProfileEdit();
                return;
            case R.id.button_purchases:
                intent = PurchasesActivity.createIntent(this);
                break;
            case R.id.button_push:
                openPushSettings();
                return;
            case R.id.button_registration:
                openRegistration();
                return;
            case R.id.text_view_version:
                showAboutInfo();
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be loaded before setupDeleteSpinner, which reads it.
        this.deleteDayOptions = getResources().getIntArray(R.array.automatic_delete_days);
        this.profileFlipper = (ViewFlipper) findViewById(R.id.view_flipper_profile);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.button_registration).setOnClickListener(this);
        findViewById(R.id.button_profile_edit).setOnClickListener(this);
        findViewById(R.id.button_logout).setOnClickListener(this);
        View voucherButton = findViewById(R.id.button_voucher);
        // The voucher and purchases buttons are hidden by resource flags but stay wired to
        // onClick.
        voucherButton.setVisibility(getResources().getBoolean(R.bool.enable_vouchers) ? View.VISIBLE : View.GONE);
        voucherButton.setOnClickListener(this);
        findViewById(R.id.button_push).setOnClickListener(this);
        View purchasesButton = findViewById(R.id.button_purchases);
        purchasesButton.setVisibility(getResources().getBoolean(R.bool.enable_purchases) ? View.VISIBLE : View.GONE);
        purchasesButton.setOnClickListener(this);
        findViewById(R.id.button_downloads).setOnClickListener(this);
        this.deleteSpinner = (Spinner) findViewById(R.id.spinner_automatic_delete);
        // The listener is attached before setupDeleteSpinner sets the selection.
        this.deleteSpinner.setOnItemSelectedListener(this);
        setupDeleteSpinner();
        this.downloadsText = (TextView) findViewById(R.id.text_view_downloads);
        this.pushText = (TextView) findViewById(R.id.text_view_push);
        findViewById(R.id.button_contact).setOnClickListener(this);
        findViewById(R.id.button_imprint).setOnClickListener(this);
        findViewById(R.id.button_agb).setOnClickListener(this);
        this.versionText = (TextView) findViewById(R.id.text_view_version);
        // Starts with the version label alone; a tap on it adds the powered-by line through
        // showAboutInfo.
        this.versionText.setText(getVersionLabel());
        this.versionText.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.logoutCall != null) {
            this.logoutCall.cancel();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes deleteDayOptions directly, because the labels were built in the
        // same order.
        Preferences.setMagazineExpiry(this, this.deleteDayOptions[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so login, registration or device-settings changes show when the
        // user returns.
        updateLoginState();
        refreshStorageInfo();
    }
}
