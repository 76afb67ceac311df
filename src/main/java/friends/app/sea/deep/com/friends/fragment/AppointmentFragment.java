/*
 * Lists appointments from users of the opposite gender near the current position, paged by
 * distance. On start, show() begins an automatic refresh when the list is empty. Without a
 * location, it first gets the fine-location permission through the system request, a rationale
 * dialog or the app settings screen, then reads GPS. The last known fix, or the first update if
 * there is none, is stored in location and triggers refreshData. loadData then pages onward from
 * the last item's distance. The location listener is removed after the first fix and in onDestroy.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.MessageDialog;

import org.json.JSONObject;

public class AppointmentFragment extends BaseAppointmentFragment implements LocationListener {

    /**
     * Code for the runtime permission request. PermissionsLocationSetting marks returns from
     * either settings screen, and each return restarts the permission flow.
     */
    private static final int PermissionsLocationRequest = 30301;
    private static final int PermissionsLocationSetting = 30302;

    /**
     * Stays null until the first fix. After that it is never replaced, because onLocationChanged
     * ignores later updates.
     */
    private Location location;

    @Override
    public void onStart() {
        super.onStart();
        show();
    }

    /**
     * Updates still waiting for the first fix would outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeLocationListener(getContext());
    }

    @Override
    public void show() {
        // Refreshes only when there is nothing to show and no refresh is running, so repeated
        // onStart calls do not send duplicate requests.
        if (adapter.getDatas().isEmpty() && !swipeRefreshLayout.isRefreshing()) {
            // 自动刷新
            swipeRefreshLayout.setRefreshing(true);
            if (location == null) {
                requestPermmission();
            } else {
                refreshData();
            }
        }
    }

    @Override
    void refreshData() {
        // The current location is stored in LoginStore before each request.
        LoginStore.getInstance().setLocation(location);
        // Requests the other gender: a stored "female" asks for "male", and any other value,
        // including null, asks for "female".
        String gender = "female".equals(LoginStore.getInstance().getGender(getContext())) ? "male" : "female";

        // Distance 0 requests the first page; setupAdapter puts it at the top of the list.
        ApiManager.getInstance().loadAppointments(gender, 0, location, new BaseResponseProcessor(getContext(), false) {
            @Override
            public void success(JSONObject jsonObject) {
                setupAdapter(jsonObject, 0);
            }

            @Override
            public void end() {
                super.end();
                afterRefreshData();
            }
        });
    }

    @Override
    void loadData() {
        LoginStore.getInstance().setLocation(location);
        String gender = "female".equals(LoginStore.getInstance().getGender(getContext())) ? "male" : "female";

        // The last item's distance acts as the paging cursor. At 0 (empty list) or -1 (fake last
        // item), nothing is loaded.
        if (getLastDistance() > 0) {
            ApiManager.getInstance().loadAppointments(gender, getLastDistance(), location, new BaseResponseProcessor(getContext(), false) {
                @Override
                public void success(JSONObject jsonObject) {
                    setupAdapter(jsonObject, -1);
                }

                @Override
                public void end() {
                    super.end();
                    afterLoadData();
                }
            });
        }
    }

    // 权限请求
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermmission() {
        // Below API 23, or when the permission is already granted, this goes straight to the GPS
        // listener. Otherwise it shows the rationale dialog first if the system asks for one, or
        // requests the permission directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionRationale();
            } else {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PermissionsLocationRequest);
            }

        } else {
            addLocationListener(getContext(), LocationManager.GPS_PROVIDER);
        }
    }

    private void showPermissionRationale() {
        MessageDialog.showMessage(getContext(), getContext().getString(R.string.auth_location), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PermissionsLocationRequest);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant starts GPS. A denial shows the rationale again when the system still allows it;
        // otherwise the dialog sends the user to this app's details settings.
        if (requestCode == PermissionsLocationRequest) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addLocationListener(getContext(), LocationManager.GPS_PROVIDER);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionRationale();
                } else {
                    MessageDialog.showMessage(getContext(), getContext().getString(R.string.auth_location), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                            startActivityForResult(intent, PermissionsLocationSetting);
                        }
                    });
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PermissionsLocationSetting) {
            // On return from either settings screen the whole flow runs again, since permission or
            // GPS state may have changed there.
            requestPermmission();
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    private void addLocationListener(Context context, String provider) {
        LocationManager locationManager = getLocationManager();

        // Checks the permission again because on pre-M devices this is reached without a runtime
        // request; it silently does nothing when the permission is missing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // If GPS is off, a dialog opens the location source settings; the return is caught in
        // onActivityResult.
        if (locationManager.isProviderEnabled(provider)) {
            location = locationManager.getLastKnownLocation(provider);

            if (location != null) {
                refreshData();
            } else {
                // With no cached fix, updates are requested at most every 3000 ms and 1000 m
                // apart; onLocationChanged handles the first one.
                locationManager.requestLocationUpdates(provider, 3000, 1000, this);
            }
        } else {
            MessageDialog.showMessage(getContext(), getContext().getString(R.string.auth_location_2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, PermissionsLocationSetting);
                }
            });
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void removeLocationListener(Context context) {
        getLocationManager().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used. The data is loaded with it, then the listener is removed so
        // later movement causes no more requests.
        if (this.location == null) {
            this.location = location;
            refreshData();
            removeLocationListener(getContext());
        }
    }

    @Override
    public void onProviderDisabled(String provider) { /* ignore */ }

    @Override
    public void onProviderEnabled(String provider) { /* ignore */ }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { /* ignore */ }


    /**
     * Returns 0 for a missing adapter or an empty list, -1 when the last item is fake, and
     * otherwise the last item's distance, which loadData uses as its paging cursor.
     */
    private double getLastDistance() {
        double distance = 0;
        if (adapter != null && adapter.getDatas().size() > 0) {
            Appointment appointment = adapter.getDatas().get(adapter.getDatas().size() - 1);
            distance = appointment.isFake() ? -1 : appointment.getDistance();
        }
        return distance;
    }
}
