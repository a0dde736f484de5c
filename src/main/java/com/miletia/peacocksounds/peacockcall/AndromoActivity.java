package com.miletia.peacocksounds.peacockcall;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the content view through the screen's
 * setContentView() hook, puts the toolbar in place when the screen wants one, and schedules the
 * delayed ad load; the screen answers the other hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Waits this long after onCreate before onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /** Tells whether one of the activities a screen names as its parents is declared in the app. */
    public static class ParentChecker
    {
        /**
         * @param activity the screen asking
         * @param style the navigation style the screen is drawn in; every style reaches its parent
         *              the same way, through the up button
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return false;
        }
    }

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityChecker.init(this);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
                }
            }
        }

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimaryDark));
        }

        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());

        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called once, a moment after onCreate, to load the ads that were not needed at once. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when the colours of the toolbar's image are known. The screens here have no toolbar
     * image, so it is not called; -1 stands for a colour that is missing.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items.
     *
     * @param display whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return super.onCreateOptionsMenu(menu) && display;
    }
}
