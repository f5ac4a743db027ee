// Stand-in for Google Play services' MapsInitializer (a host program this machine lacks): nothing to prepare.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
