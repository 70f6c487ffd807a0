/*
 * Tracks the device's coarse position and the city it falls in. registerLocationListener asks the
 * network provider, from a background thread, for updates delivered on the main looper. Each fix,
 * like the last known one from refreshLastKnownLocation, goes through preLocate. preLocate stores
 * latitude and longitude and starts a reverse geocode whose first address sets mCity. Until a fix
 * arrives the coordinates read 0 and the city is null. The location_auth preference is only stored
 * and read here.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {
    private Context mContext;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private MyLocationListener mNetworkListener = new MyLocationListener();
    private String mCity;

    public LocationHelper(Context context) {
        mContext = context;
    }

    public String getCity() {
        return mCity;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Failures such as a missing location permission or an absent provider are caught and logged,
     * leaving no listener registered.
     */
    public void registerLocationListener() {
        ExtensionThreadPool.getInstance().runInBackgroud(new Runnable() {
            @Override
            public void run() {
                try {
                    LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    // 3600000 ms is one hour; both it and the 500 m minimum distance limit how
                    // often updates arrive.
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3600000, 500.0f, mNetworkListener, Looper.getMainLooper());
                } catch (Exception e) {
                    LogUtils.e("LocationHelper", "registerLocationListener" , e);
                }
            }
        });
    }

    public void unregisterLocationListener() {
        try {
            LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locManager.removeUpdates(mNetworkListener);
        } catch (Exception e) {
            LogUtils.e("LocationHelper", "unregisterLocationListener" , e);
        }
    }

    /**
     * A null location is ignored, keeping the previous coordinates and city.
     */
    private void preLocate(Location loc) {
        try {
            if (loc != null) {
                mLatitude = loc.getLatitude();
                mLongitude = loc.getLongitude();
                new GeoAsyncTask().execute(loc);
            }
        } catch (Exception e) {
            LogUtils.e("LocationHelper","preLocate", e);
        }

    }

    public void refreshLastKnownLocation() {
        try {
            LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> names = locManager.getProviders(true);
            String provider = null;
            // The network provider is preferred over GPS among enabled providers; with neither
            // enabled nothing changes.
            if (names.contains(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (names.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                return;
            }

            preLocate(locManager.getLastKnownLocation(provider));

        } catch (Exception e) {
            LogUtils.e("LocationHelper", "refreshLastKnownLocation", e);
        }
    }

    public static boolean isAuthLocation(Context context) {
        return PreferenceUtil.getBoolean(context, "location_auth", false);
    }

    public static void setAuthLocation(Context context, boolean isAuth) {
        PreferenceUtil.setBoolean(context, "location_auth", isAuth);
    }

    /**
     * Reverse-geocodes the location on the AsyncTask background thread, asking for at most one
     * address, and applies it on the main thread.
     */
    class GeoAsyncTask extends AsyncTask<Object, Object, List<Address>> {

        @Override
        protected List<Address> doInBackground(Object... params) {
            Location loc = (Location) params[0];
            List<Address> geocodeResults = null;
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            try {
                // Geocoder throws IOException when the service or network is unavailable and
                // IllegalArgumentException for out-of-range coordinates; any failure returns null.
                geocodeResults = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (IOException e) {
                LogUtils.e("LocationHelper", "GeoAsyncTask doInBackground", e);
            } catch (IllegalArgumentException e) {
                LogUtils.e("LocationHelper", "GeoAsyncTask doInBackground", e);
            } catch (Exception e) {
                LogUtils.e("LocationHelper", "GeoAsyncTask doInBackground", e);
            }

            return geocodeResults;
        }

        @Override
        protected void onPostExecute(List<Address> geocodeResults) {
            // Null or empty results leave the previous city unchanged.
            if (geocodeResults == null || (geocodeResults != null && geocodeResults.isEmpty())) {
                return;
            }

            Address addr = geocodeResults.get(0);
            if (addr != null) {
                // The sub-admin area may itself be null, which clears mCity.
                mCity = addr.getSubAdminArea();
            }

        }

    }

    /**
     * Only location changes matter; provider and status callbacks are ignored.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            preLocate(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

    }
}
