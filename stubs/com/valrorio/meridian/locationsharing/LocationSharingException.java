// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.LocationSharingException:
// a failed location-sharing call, carrying the server's error text.
package com.valrorio.meridian.locationsharing;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class LocationSharingException extends Exception {

    LocationSharingException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    /** The "error" text of the server's JSON answer, else "HTTP <status>", else the failure's message. */
    static LocationSharingException from(Throwable throwable) {
        String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        NetworkResponse response = throwable instanceof VolleyError ? ((VolleyError) throwable).networkResponse : null;
        if (response != null) {
            message = "HTTP " + response.statusCode;
            try {
                JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                if (!json.isNull("error")) {
                    message = json.getString("error");
                }
            } catch (Exception e) {
                // not a JSON answer: keep the status
            }
        }
        return new LocationSharingException(message, throwable);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
