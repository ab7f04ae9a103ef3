// Stand-in for Play-services location's LocationSettingsResponse (com.google.android.gms.location):
// the answer of a passed settings check; the app reads nothing from it.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
