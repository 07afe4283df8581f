// Stand-in for Google Play services (not the real library): the one result code the app reads.
package com.google.android.gms.common;

/**
 * Only SUCCESS exists here; the real class has many codes.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
