/*
 * Base for the app's screens. onCreate has the subclass lay out its content and, when the toolbar
 * is on, shows the Up arrow if isParentReachable says so. onPostCreate then passes the theme's
 * primary colour to onToolbarSwatchReady and posts onDelayedAdLoad to run later on the main
 * thread. ParentChecker walks the parent class names the subclass supplies, skips the screen's own
 * class, and returns the first name the package manager knows as an activity of this package.
 * Pressing Up starts that parent, then always finishes the current screen.
 */
package com.welbera.terbaru;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: lays out the content, shows Up when a parent screen is reachable, tells the
 * screen the toolbar's colour and when to load its ad, and goes Up to the parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent names another activity of this app. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** {@code style} has no effect. */
        public boolean isReachable(Activity activity, String style) {
            return parentClassName(activity) != null;
        }

        /**
         * Returns null for an activity that is not an AndromoActivity, or when no listed name
         * resolves. A null names array counts as empty. A name equal to the activity's own class
         * is skipped, so a screen never treats itself as its parent.
         */
        static String parentClassName(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names == null ? new String[0] : names) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException when no such component is
                    // declared in this package, which moves the loop on to the next name. The 0
                    // flag asks for no extra info.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity.getPackageName(), name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its content before the action bar is queried. A null action bar leaves
        // Up hidden.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The foreground of -1 keeps the theme's text colour. Only the background is taken from
        // colorPrimary.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers the ad load to a later main-thread message, after
        // onPostCreate and the rest of creation have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** The toolbar's background and text colours; -1 where the theme's own stays. */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /**
     * Does nothing by default. Subclasses override it to load their ad once the screen is up.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * This overload is not the framework's menu callback. It always returns true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is resolved again here instead of trusting isParentReachable, so when no
            // parent resolves, the screen just finishes.
            String parent = ParentChecker.parentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings a parent instance already in the task forward
                // and removes the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Runs whether or not a parent was started, so Up always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
