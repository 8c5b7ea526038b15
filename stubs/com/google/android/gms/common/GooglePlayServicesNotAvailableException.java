package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "not installed" failure (see AdvertisingIdClient).
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
