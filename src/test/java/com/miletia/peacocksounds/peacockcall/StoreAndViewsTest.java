/*
 * Checks three parts of the app against a plain Activity. The Market-numbered classes, run through
 * runIntent, either start a view intent or show a toast, depending on StoreLinks.store and on
 * whether the package manager resolves a store app. AspectRatioImageView is measured so that its
 * size follows its drawable's 2:1 ratio, with an optional cap taken from a named ancestor.
 * MaxTextureSizeLinearLayout is drawn once and is then expected to stop drawing.
 */
package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreAndViewsTest
{
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh Activity to
     * use as its context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * StoreLinks.store is static and would outlive a test, so it is set back to "google" after
     * each one; without this, the amazon setting would leak into tests that run later.
     */
    @After
    public void googleBuild() {
        StoreLinks.store = "google";
    }

    @Test
    public void marketLinkOpensTheStoreAppOrElseTheWebPage() {
        // No resolver is registered yet, so this intent is expected to carry the web URL of the
        // developer page.
        new Market280323().runIntent(activity);
        assertEquals(Uri.parse("http://play.google.com/store/apps/developer?id=Peacock+Sounds"),
                shadowOf(activity).getNextStartedActivity().getData());

        // A fake store activity is registered for exactly this market intent, which lets the
        // package manager resolve it when Market280322 runs; the expected URI is read back from
        // that same intent.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.miletia.peacocksounds.peacockcall"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        new Market280322().runIntent(activity);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void amazonBuildWithoutAPackageShowsItsToast() {
        // With the store set to amazon, Market280344 is expected to show a toast and start
        // nothing, while Market280345 starts the web page.
        StoreLinks.store = "amazon";
        new Market280344().runIntent(activity);
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        new Market280345().runIntent(activity);
        assertEquals(Uri.parse("http://www.amazon.com/gp/mas/dl/com.miletia.peacocksounds.peacockcall"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Builds the view from attributes the way a layout would. fitDirection is always set, while
     * parentViewId and widthRatio are added only when parentId is not null. The drawable's
     * intrinsic size is 200x100, so a fitted height is width / 2.
     */
    private AspectRatioImageView image(String fitDirection, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDirection, fitDirection);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentViewId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Measures with the given size and mode on each axis and returns {measured width, measured
     * height}.
     */
    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageMeasuresEachFitDirection() {
        // An exact width of 300 gives a height of 300 * 100 / 200 = 150, which fits under the
        // AT_MOST 1000 limit.
        assertEquals(150, measure(image("heightFromWidth", null, null), 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST)[1]);
        // An exact height of 100 gives a width of 100 * 200 / 100 = 200.
        assertEquals(200, measure(image("widthFromHeight", null, null), 1000, View.MeasureSpec.AT_MOST, 100, View.MeasureSpec.EXACTLY)[0]);
        // With both flags set and both axes AT_MOST (300 by 100), the expected result is the
        // drawable's own 200x100, which fits both limits and keeps the ratio.
        int[] both = measure(image("heightFromWidth|widthFromHeight", null, null), 300, View.MeasureSpec.AT_MOST, 100, View.MeasureSpec.AT_MOST);
        assertEquals(200, both[0]);
        assertEquals(100, both[1]);
    }

    @Test
    public void aspectRatioImageIsCappedByItsAncestor() {
        // The outer frame carries the id that parentViewId names and has a 400x400 layout size.
        // The view sits inside a second frame, so the match is an ancestor rather than the direct
        // parent.
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(R.id.music_controls);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        AspectRatioImageView view = image("heightFromWidth", "@id/music_controls", "0.5");
        inner.addView(view);
        // This agrees with a width cap of 400 * 0.5 = 200, whose 2:1 height is 100, lower than the
        // uncapped 150.
        assertEquals(100, measure(view, 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST)[1]);

        // No ancestor carries indicator_shuffle, so no cap applies and the height is the plain 300
        // / 2 = 150.
        AspectRatioImageView unmatched = image("heightFromWidth", "@id/indicator_shuffle", "0.5");
        activity.setContentView(unmatched);
        assertEquals(150, measure(unmatched, 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST)[1]);
    }

    @Test
    public void maxTextureSizeLayoutDrawsOnceAndStops() {
        // willNotDraw is expected to go from false to true after a single onDraw, and
        // TextureLimits.maxWidth should then be 2048. The 10x10 bitmap only gives onDraw a canvas
        // to draw on.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        assertFalse(layout.willNotDraw());
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
        assertEquals(2048, TextureLimits.maxWidth);
    }
}
