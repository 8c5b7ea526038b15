package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "needs an update" failure (see AdvertisingIdClient).
 */
public class GooglePlayServicesRepairableException extends Exception {
}
