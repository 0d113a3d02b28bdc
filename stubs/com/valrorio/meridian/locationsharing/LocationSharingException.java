// Stand-in for the maker's SDK class com.valrorio.meridian.locationsharing.LocationSharingException:
// a failed location-sharing call, carrying the server's error text.
package com.valrorio.meridian.locationsharing;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class LocationSharingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorMessage;

    public LocationSharingException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public LocationSharingException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    /**
     * From a request failure: the "error" text of the server's JSON answer (e.g. "Invalid
     * username/password"), else "HTTP <status>", else the failure's own message.
     */
    static LocationSharingException from(Throwable throwable) {
        String message = null;
        if (throwable instanceof VolleyError && ((VolleyError) throwable).networkResponse != null) {
            VolleyError error = (VolleyError) throwable;
            byte[] data = error.networkResponse.data;
            if (data != null && data.length > 0) {
                try {
                    JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    if (!json.isNull("error")) {
                        message = json.optString("error", null);
                    }
                } catch (Exception e) {
                    // not a JSON answer: fall back to the status
                }
            }
            if (message == null) {
                message = "HTTP " + error.networkResponse.statusCode;
            }
        }
        if (message == null && throwable != null) {
            message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        }
        return new LocationSharingException(message, throwable);
    }

    /** The server's error text, or a description of the failure. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
