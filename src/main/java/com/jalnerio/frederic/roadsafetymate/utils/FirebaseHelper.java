/*
 * Logs Firebase Analytics events: either a fixed START=DASHBOARD pair under APP_CYCLE, or one key
 * and value from the caller under EVENT.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {
    /**
     * Firebase analytics
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Each call fetches the instance for the context into the shared static field, then logs.
     */
    public static void sendEventAppCyle(Context _context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_context);
        Bundle params = new Bundle();
        params.putString("START", "DASHBOARD");
        mFirebaseAnalytics.logEvent("APP_CYCLE", params);
    }

    /**
     * The key and value both come from the caller; the event name is always EVENT.
     */
    public static void sendEventAppCyle(Context _context, String _key, String _value) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_context);
        Bundle params = new Bundle();
        params.putString(_key, _value);
        mFirebaseAnalytics.logEvent("EVENT", params);
    }
}
