/*
 * Lets the user choose, per publication, which ones the device follows for downloads or for push
 * notifications, and also offers a data-connection switch and, for one settings type, a coupon
 * switch. onCreate reads the settings type from the intent, loads the stored Device, wires the
 * switches and requests the publication list. The Retrofit callbacks then either build one switch
 * per publication or show an error page with a retry action. Publication switches edit the
 * in-memory Device lists, and finish() stores the result locally and sends it to the server.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.solreto.api.ApiClient;
import com.solreto.api.DeviceSettingsApi;
import com.solreto.api.PublicationApi;
import com.solreto.auth.DeviceStore;
import com.solreto.auth.Preferences;
import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;
import com.solreto.models.Publication;
import com.solreto.widget.NotificationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceSettingsActivity extends AppCompatActivity implements Callback<ArrayList<Publication>>, NotificationView.NotificationActionListener {

    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private LinearLayout publicationsLayout;

    /**
     * Held for the whole activity lifetime; switch listeners edit its id lists in place, so
     * nothing is persisted until finish() runs.
     */
    private Device device;
    /**
     * The request currently in flight, kept so that a reload or onDestroy can cancel it.
     */
    private Call<ArrayList<Publication>> publicationsCall;

    private SettingsType settingsType;
    private SwitchCompat connectionSwitch;
    private SwitchCompat couponSwitch;

    /**
     * The type travels as a Serializable extra under the TYPE key, which onCreate casts back to
     * SettingsType.
     */
    public static Intent createIntent(Context context, SettingsType type) {

        Intent intent = new Intent(context, DeviceSettingsActivity.class);
        intent.putExtra("TYPE", type);

        return intent;
    }

    /**
     * Any path that calls finish(), such as the toolbar close button, saves the device once the
     * activity is marked as finishing. saveDevice only reads the field, so this order does not
     * change what is sent.
     */
    @Override
    public void finish() {
        super.finish();

        saveDevice(device);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_settings);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        viewFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);
        publicationsLayout = findViewById(R.id.device_settings_publications);
        View couponsLayout = findViewById(R.id.layout_recommendations);
        connectionSwitch = findViewById(R.id.data_connection_switch_compat);
        couponSwitch = findViewById(R.id.switch_coupon_notifications);

        device = DeviceStore.loadDevice(this);

        // Expects the extras and the TYPE key to be present, so the activity should be started
        // through createIntent.
        settingsType = (SettingsType) getIntent().getExtras().get("TYPE");
        // DOWNLOADS shows the connection switch and the downloads title. Every other type gets the
        // push title, and NOTIFICATIONS_COUPONS also reveals the coupon section.
        if (settingsType != null && settingsType.equals(SettingsType.DOWNLOADS)) {
            setTitle(getString(R.string.device_settings_downloads_title));
            connectionSwitch.setVisibility(View.VISIBLE);
        } else {
            if (settingsType.equals(SettingsType.NOTIFICATIONS_COUPONS)) {
                setupCouponSwitch();
                couponsLayout.setVisibility(View.VISIBLE);
            }
            setTitle(getString(R.string.device_settings_push_title));
        }

        // Wired for every type, although only the DOWNLOADS branch makes this switch visible.
        setupConnectionSwitch();

        loadPublications();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling makes Retrofit report onFailure with isCanceled true, which onFailure
        // ignores, so no views are touched after destroy.
        if (publicationsCall != null) {
            publicationsCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResponse(Call<ArrayList<Publication>> call, Response<ArrayList<Publication>> response) {
        // Each publication yields one switch, appended to publicationsLayout in response order.
        // The settings type decides whether that switch edits the download ids or the notification
        // ids.
        if (response.isSuccessful()) {
            for (Publication publication : response.body()) {
                if (settingsType != null && settingsType.equals(SettingsType.DOWNLOADS)) {
                    addDownloadSwitch(publication);
                } else {
                    addPublicationSwitch(publication);
                }
            }
            // ScreenState ordinals index the ViewFlipper's children, so the enum order must match
            // the layout's child order: loading 0, main 1, notification 2.
            viewFlipper.setDisplayedChild(ScreenState.MAIN.ordinal());
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            // Passing this activity as the action listener routes the retry button to onRetry,
            // which repeats loadPublications.
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(ScreenState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onFailure(Call<ArrayList<Publication>> call, Throwable t) {
        // A cancelled call comes from loadPublications or onDestroy rather than from a network
        // problem, so no offline page is shown.
        if (call.isCanceled()) {
            return;
        }

        t.printStackTrace();

        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(ScreenState.NOTIFICATION.ordinal());
    }

    @Override
    public void onRetry() {
        loadPublications();
    }

    private void addDownloadSwitch(Publication publication) {

        SwitchCompat switchCompat = (SwitchCompat) LayoutInflater.from(this).inflate(R.layout.item_publication_switch, publicationsLayout, false);
        switchCompat.setText(publication.getName());
        // The checked state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and add the id a second time.
        switchCompat.setChecked(device.getDownloadPublicationIds().contains(publication.getId()));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArrayList<Integer> checkedIds = device.getDownloadPublicationIds();
                if (isChecked) {
                    checkedIds.add(publication.getId());
                } else {
                    // Casting to Integer selects List.remove(Object), which removes the id value
                    // rather than an element by index. With a plain int such as 42, the other
                    // overload would remove whatever sits at position 42.
                    checkedIds.remove((Integer) publication.getId());
                }
            }
        });

        publicationsLayout.addView(switchCompat);
    }

    /**
     * Works like addDownloadSwitch, but reads and edits the notification publication ids of the
     * device.
     */
    private void addPublicationSwitch(Publication publication) {

        SwitchCompat switchCompat = (SwitchCompat) LayoutInflater.from(this).inflate(R.layout.item_publication_switch, publicationsLayout, false);
        switchCompat.setText(publication.getName());
        switchCompat.setChecked(device.getPublicationIds().contains(publication.getId()));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArrayList<Integer> checkedIds = device.getPublicationIds();
                if (isChecked) {
                    checkedIds.add(publication.getId());
                } else {
                    checkedIds.remove((Integer) publication.getId());
                }
            }
        });

        publicationsLayout.addView(switchCompat);
    }

    private void loadPublications() {

        // Cancelling an earlier request keeps a retry from having two responses build switches
        // into the same layout.
        if (publicationsCall != null) {
            publicationsCall.cancel();
        }

        viewFlipper.setDisplayedChild(ScreenState.LOADING.ordinal());
        publicationsCall = ApiClient.create(PublicationApi.class).getPublications();
        publicationsCall.enqueue(this);
    }

    private void setupCouponSwitch() {

        // Unlike the publication switches, the coupon switch writes straight to Preferences on
        // each toggle and is not part of the saved Device.
        couponSwitch.setChecked(Preferences.isCouponsNotificationsEnabled(getApplicationContext()));
        couponSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setCouponsNotificationsEnabled(getApplicationContext(), isChecked);
            }
        });
    }

    private void setupConnectionSwitch() {

        // Stored connection preference: 1 while the switch is on, 2 otherwise
        connectionSwitch.setChecked(Preferences.getDataConnectionType(getApplicationContext()) == 1);
        connectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setDataConnectionType(getApplicationContext(), isChecked ? 1 : 2);
            }
        });
    }

    private void saveDevice(Device device) {

        // The device is always stored locally. The server update is sent only when a Firebase
        // token exists, so with a null token the change stays on the device.
        String token = FirebaseInstanceId.getInstance().getToken();
        DeviceStore.saveDevice(this, device);

        if (token != null) {
            // The token identifies the device to DeviceSettingsApi, and the Device is wrapped in
            // ApiWrapper to form the request body.
            ApiClient.create(DeviceSettingsApi.class).updateDeviceSettings(token, new ApiWrapper(device)).enqueue(new DeviceCallback());
        }
    }

    public enum SettingsType {
        NOTIFICATIONS,
        DOWNLOADS,
        NOTIFICATIONS_COUPONS
    }

    private enum ScreenState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    /**
     * On success, the server's copy of the device replaces the one saveDevice just stored.
     * Failures are only logged, which leaves that local save in place.
     */
    private class DeviceCallback implements Callback<Device> {

        @Override
        public void onResponse(Call<Device> call, Response<Device> response) {
            if (response.isSuccessful()) {
                DeviceStore.saveDevice(getApplicationContext(), response.body());
            }
        }

        @Override
        public void onFailure(Call<Device> call, Throwable t) {
            if (call.isCanceled()) {
                return;
            }

            t.printStackTrace();
        }
    }
}
