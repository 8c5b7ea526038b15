package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id service, a device service that can't be had
 * here: the device has one random advertising id for the life of the process, and the user's
 * "limit ad tracking" choice, which the host sets with setLimitAdTracking (off at first).
 */
public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();
    private static boolean limitAdTracking = false;

    /** The host's part: the user's choice in the device's ad settings. */
    public static void setLimitAdTracking(boolean limit) {
        limitAdTracking = limit;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(ID, limitAdTracking);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
