/*
 * Static helpers for toasts, timestamps, connectivity, location, display units and theme colors.
 * Timestamps use one shared pattern in the device's default time zone, both for the current time
 * and for UTC strings converted by parseDateTime.
 */
package com.talrinia.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.talrinia.sdk.R;
import com.talrinia.sdk.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class Utils {

    /**
     * Shared by getCurrentDatetime and parseDateTime, so changing this pattern changes both
     * outputs.
     */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Resolves the string resource and passes it to the text overload, which shows a short toast.
     */
    public static void showToast(Context context, @StringRes int strRes) {
        showToast(context, context.getString(strRes));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String getCurrentDatetime() {
        return DATE_FORMAT.format(new Date());
    }

    public static String parseDateTime(String input) {
        // ISO 8601 with milliseconds and a literal 'Z'; input is returned unchanged if it does not match
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // The quoted 'Z' is matched as a literal, so the input is read in UTC and formatted in
        // DATE_FORMAT's zone, the device default.
        SimpleDateFormat inputFormat =
                new SimpleDateFormat(pattern, Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A null input throws here too, so it comes back unchanged as null.
            Date date = inputFormat.parse(input);
            return DATE_FORMAT.format(date);
        } catch (Exception ignored) {
            return input;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // A network that is still connecting also counts as available; a missing connectivity
            // service or no active network gives false.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static void flushCreatedMulticontents(Context context) {
        // Passes the call to the database helper's singleton, where the deletion itself happens.
        DBHelper.instance(context).deleteCreatedUserContents();
    }

    @SuppressLint("MissingPermission")
    public static String getCurrentCity(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // Uses only the network provider's cached fix and asks the geocoder for at most
                // one address.
                Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                // Returns the first non-empty locality; an address with no city falls through to
                // the empty result.
                for (Address address : addresses) {
                    if (address != null) {
                        String city = address.getLocality();
                        if (!TextUtils.isEmpty(city)) {
                            return city;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached when any step throws, for example when there is no last-known fix or the
        // geocoder fails, since every exception is swallowed above.
        return "";
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the display's density factor, as the framework does. With density 2, 10 dp
        // becomes 20 px.
        return Math.round(dp * displayMetrics.density);
    }

    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolving references makes data hold the final color value rather than a resource id; if
        // the theme lacks the attribute, data keeps its initial value.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    private Utils() {}

}
