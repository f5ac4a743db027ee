// Stand-in for Google Play services' Api (a host program this machine lacks): names an API a client adds.
package com.google.android.gms.common.api;

public final class Api {
}
