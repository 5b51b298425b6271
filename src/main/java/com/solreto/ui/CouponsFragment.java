/*
 * Shows a coupons web page for logged-in users or a login prompt otherwise, and asks for camera
 * and location permissions around it. onViewCreated binds views and reads the URL argument, then
 * each onResume chooses between the coupons page and the notification, and showing the coupons
 * triggers the location check. Permission requests use code 1 for the camera and code 2 for both
 * foreground and background location, and onRequestPermissionsResult dispatches on those codes. A
 * geofencing panel lets the user ask for background location once foreground location is granted.
 */
package com.solreto.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.auth.AuthHelper;
import com.solreto.auth.LocationHelper;
import com.solreto.auth.Preferences;
import com.solreto.widget.NotificationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.keepinmind.altoadige.R;

public class CouponsFragment extends Fragment implements NotificationView.NotificationActionListener, View.OnClickListener {

  private ViewFlipper viewFlipper;
  private NotificationView notificationView;
  private Button geofencingButton;
  private FloatingActionButton qrButton;
  private String publicationUrl;
  private View geofencingLayout;

  /**
   * Ordinals are used as ViewFlipper child indexes, so the order here must match the child order
   * in the layout: LOADING 0, MAIN 1, NOTIFICATION 2.
   */
  private enum CouponsState {
    LOADING, MAIN, NOTIFICATION
  }

  /**
   * Does nothing when the user has turned location off in Preferences. If coarse or fine location
   * is missing it shows an explanatory dialog before asking; cancelling turns the preference off,
   * so later calls return early instead of showing the dialog again. With both granted it
   * refreshes the location directly.
   */
  private void checkLocationPermission() {
    if (!Preferences.isLocationEnabled(getContext())) {
      return;
    }

    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(R.string.coupon_location_dialog_title);
      builder.setMessage(R.string.coupon_location_dialog_description);
      builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          dialog.dismiss();
          requestPermissions(getLocationPermissions(), 2);
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          Preferences.setLocationEnabled(getContext(), false);
          dialog.dismiss();
        }
      });
      builder.create().show();
    } else {
      LocationHelper.getInstance(getContext()).refreshLocation();
    }
  }

  private String[] getLocationPermissions() {
    // Coarse and fine are requested together, as checkLocationPermission needs both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }
    return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
  }

  /**
   * Runs on every resume, so a login started from the notification's action takes effect when this
   * fragment comes back. The coupons URL gets auth parameters with the locale and then the current
   * location appended before loading.
   */
  private void updateContent() {
    if (AuthHelper.isLoggedIn(getActivity())) {
      final String url = AuthHelper.appendAuthParamsWithLocale(getContext(), publicationUrl, true);
      showCoupons(LocationHelper.appendLocation(getContext(), url));
    } else {
      viewFlipper.setDisplayedChild(CouponsState.NOTIFICATION.ordinal());
      if(qrButton != null) qrButton.setVisibility(View.GONE);
      notificationView.setTitle(R.string.notification_not_logged_in_title);
      notificationView.setDescription(R.string.notification_not_logged_in_description);
      notificationView.setAction(R.string.notification_not_logged_in_action, this);
      notificationView.setIcon(R.drawable.ic_notification_lock);
      viewFlipper.setDisplayedChild(CouponsState.NOTIFICATION.ordinal());
    }
  }

  /**
   * Without a URL no arguments are set, and publicationUrl stays null.
   */
  public static CouponsFragment newInstance(final String url) {
    final CouponsFragment fragment = new CouponsFragment();
    if (url != null) {
      final Bundle args = new Bundle();
      args.putString("URL", url);
      fragment.setArguments(args);
    }
    return fragment;
  }

  private void openScanner() {
    startActivity(ScannerActivity.createIntent(getContext()));
  }

  /**
   * Background location is asked for in its own request after foreground access, under the same
   * code 2 so a grant also refreshes the location. Cancelling turns the location preference off,
   * like the foreground dialog.
   */
  private void requestBackgroundLocation() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.coupon_location_background_dialog_title);
    builder.setMessage(R.string.coupon_location_background_dialog_description);
    builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        Preferences.setLocationEnabled(getContext(), false);
        dialog.dismiss();
      }
    });
    builder.create().show();
  }

  /**
   * Replaces the container with a new WebViewFragment each time, so every resume while logged in
   * reloads the page and reruns the location check.
   */
  private void showCoupons(final String url) {
    if(qrButton != null) qrButton.setVisibility(View.VISIBLE);
    final FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.container_coupons, WebViewFragment.newInstance(url, true, false));
    transaction.commit();
    viewFlipper.setDisplayedChild(CouponsState.MAIN.ordinal());

    checkLocationPermission();
  }

  /**
   * Returns true when the scanner can open now; otherwise it starts the request and returns false,
   * and the scanner opens later from onRequestPermissionsResult if the camera is granted.
   */
  private boolean checkCameraPermission() {
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
      return false;
    }
    return true;
  }

  /**
   * Below Android Q the panel's visibility is left as the layout sets it. On Q and above the panel
   * shows only while coarse and fine are granted but background is not, so it hides once
   * background access is granted or foreground access is missing.
   */
  private void updateGeofencingVisibility() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return;
    }

    final boolean show = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    geofencingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onRetry() {
    startActivity(LoginActivity.createIntent(getActivity()));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    updateGeofencingVisibility();
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      if (requestCode == 1) {
        openScanner();
      } else if (requestCode == 2) {
        LocationHelper.getInstance(getContext()).refreshLocation();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    updateContent();
    updateGeofencingVisibility();
  }

  /**
   * Views and the URL argument are read here, before onResume calls updateContent, which depends
   * on publicationUrl, viewFlipper and notificationView being set.
   */
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    viewFlipper = view.findViewById(R.id.view_flipper);
    notificationView = view.findViewById(R.id.notification_view);
    geofencingLayout = view.findViewById(R.id.layout_geofencing);
    geofencingButton = view.findViewById(R.id.button_geofencing);
    geofencingButton.setOnClickListener(this);
    qrButton = view.findViewById(R.id.fab_qr);
    qrButton.setOnClickListener(this);

    updateGeofencingVisibility();

    if (getArguments() != null && getArguments().containsKey("URL")) {
      publicationUrl = getArguments().getString("URL");
    }
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.fab_qr:
        if (checkCameraPermission()) {
          openScanner();
        }
        break;
      // Below Q the click is ignored; this case falls into default, which just breaks.
      case R.id.button_geofencing:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          requestBackgroundLocation();
        }
      default:
        break;
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_coupons, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
