/*
 * Each method writes one info-level log line built from its arguments and keeps no state, so the
 * calls may come in any order.
 */
package com.miletia.peacocksounds.peacockcall;

import android.util.Log;

/**
 * Stand-in for the analytics service the app was written for: it sends nothing and logs each
 * event with android.util.Log under the tag "Analytics".
 */
final class Analytics
{
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    static void logEventLabel(String category, String action, String label) {
        Log.i(TAG, "event label " + category + " / " + action + " / " + label);
    }

    static void sendEvent(String category, String action, String label) {
        Log.i(TAG, "send event " + category + " / " + action + " / " + label);
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "track event " + category + " / " + action + " / " + label);
    }

    static void trackLabel(String category, String label, String value) {
        Log.i(TAG, "track label " + category + " / " + label + " / " + value);
    }

    static void send() {
        Log.i(TAG, "send");
    }

    static void closeCategory(String category) {
        Log.i(TAG, "close " + category);
    }

    static void flush() {
        Log.i(TAG, "flush");
    }
}
