package com.miletia.peacocksounds.peacockcall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Which app store this build is for, and how its links are opened. */
final class StoreLinks
{
    /** The store this build is made for: "google", "amazon" or "samsung". */
    static String store = "google";

    private static final String DETAILS_PREFIX = "details?id=";

    private StoreLinks() {
    }

    static boolean isAmazonStore() {
        return "amazon".equals(store);
    }

    static boolean isSamsungStore() {
        return "samsung".equals(store);
    }

    /** The package id of a "details?id=" sublink, "" for any other sublink. */
    static String getAmazonPackage(String sublink) {
        if (sublink == null || !sublink.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String id = sublink.substring(DETAILS_PREFIX.length());
        int amp = id.indexOf('&');
        return amp >= 0 ? id.substring(0, amp) : id;
    }

    /** The Samsung store link of a "details?id=" sublink, null for any other sublink. */
    static String getSamsungLink(Context context, String sublink) {
        String id = getAmazonPackage(sublink);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }

    /** Opens the link; where no app takes it, the web address instead. */
    static void openLink(Context context, String link, String webLink) {
        Intent intent = viewIntent(context, link);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(context, webLink);
        }
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, webLink));
        }
    }

    private static Intent viewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
