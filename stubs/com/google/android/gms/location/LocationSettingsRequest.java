// Stand-in for Play-services location's LocationSettingsRequest (com.google.android.gms.location):
// the stand-in settings check only asks whether a location provider is on, so the builder keeps
// neither the requests nor the always-show flag.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
