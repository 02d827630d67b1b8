/*
 * Gets one device position from the fused location provider and reports it once through a
 * LocationListener. start must run on the main thread; it records the listener, checks Play
 * Services, optionally shows a progress dialog, requests updates and arms a 15-second timeout. The
 * first of the location callback, a failure or the timeout to reach notifyResult wins, because the
 * locating flag is cleared there and later calls return early. Result codes are 0 success, 1 JSON
 * error, 2 no Play Services, 3 empty result and 4 timeout.
 */
package app.bridge;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import app.web.AppConfig;
import app.dialog.ProgressDialog;

import app.platform.base.common.util.helper.CommonUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

public class LocationHelper {
    public static String localize(String resourceName, Object[] args) {
        return CommonUtils.localize("GoogleLocation", resourceName, args);
    }

    public static interface LocationListener {
        /**
         * locationInfo is non-null only on success, with result 0; every other code comes with a
         * message and null.
         */
        void onLocationResult(int result, String message, JSONObject locationInfo);
    }

    public Context context = null;

    public LocationListener listener = null;

    public ProgressDialog progressDialog = null;

    /**
     * True while a request is pending; the first notifyResult clears it so only one outcome
     * reaches the listener.
     */
    public boolean locating = false;

    public void start(Context context, boolean showProgressDialog, LocationListener listener) {
        if (!CommonUtils.isMainThread()) {
            throw new RuntimeException("Please call it in main thread.");
        }

        // Set before the Play Services check so the notifyError below is not dropped by
        // notifyResult's guard.
        locating = true;

        this.context = context;
        this.listener = listener;

        // A non-zero status means the services are missing or unusable; nothing is requested then
        // and no progress dialog is shown.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0) {
            notifyError(2, LocationHelper.localize("Google Play Services is not available.", new Object[0]));
            return;
        }

        if (showProgressDialog) {
            progressDialog = ProgressDialog.showProgress(this.context);
        }

        fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // A 100 ms interval asks for an early fix; only the first callback counts because it
        // removes the updates.
        locationRequest.setInterval(100L);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Updates are removed on the first callback whatever it carries, so this callback
                // reports at most once per start.
                fusedClient.removeLocationUpdates(locationCallback);
                if (result != null && result.getLocations().size() > 0) {
                    Location location = result.getLocations().get(0);
                    notifyResult(0, "", location);
                } else {
                    notifyError(3, LocationHelper.localize("Failed to quest the location", new Object[0]));
                }
            }
        };

        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // The Handler is bound to the calling main thread's looper; the timeout still fires after
        // a result, but the locating guard then ignores it.
        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyError(4, LocationHelper.localize("Locate timeout.", new Object[0]));
            }
        }, 15 * 1000);
    }

    public FusedLocationProviderClient fusedClient = null;

    public LocationCallback locationCallback = null;

    public LocationRequest locationRequest = null;

    /**
     * Both notify methods lock this helper, so two callers cannot both pass the locating check.
     */
    public final synchronized void notifyError(int result, String message) {
        notifyResult(result, message, null);
    }

    public final synchronized void notifyResult(int result, String message, Location location) {
        if (!locating) {
            return;
        }

        locating = false;

        // Only the timeout path needs this, since the location callback has already removed its
        // own updates.
        if (result == 4) {
            // Timed out: stop the pending location updates
            fusedClient.removeLocationUpdates(locationCallback);
        }

        if (progressDialog != null) {
            progressDialog.hide();
        }

        // Coordinates are stored as strings, e.g. latitude 1.5 becomes "1.5", and the same JSON is
        // saved to the web cache under Location before the listener gets it.
        if (location != null) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("type", "auto");
                postData.put("latitude", location.getLatitude() + "");
                postData.put("longitude", location.getLongitude() + "");

                AppConfig.saveWebCache("Location", postData.toString());

                listener.onLocationResult(result, message, postData);
            } catch (Exception ex) {
                // If building or saving the JSON throws, the listener gets code 1 with the
                // exception message and no location.
                listener.onLocationResult(1, ex.getMessage(), null);
            }
        } else {
            listener.onLocationResult(result, message, null);
        }
    }
}
