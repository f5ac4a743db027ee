// Stand-in for Google Play services' ConnectionResult (a host program this machine lacks): the success code.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
