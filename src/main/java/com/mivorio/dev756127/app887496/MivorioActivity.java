package com.mivorio.dev756127.app887496;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar title and colours, and the up
 * button when a parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent classes (getParentClassNamesArray()) is an activity
     * of this app.
     */
    public static class ParentChecker {
        /**
         * @param flavor the UI flavour the caller is built for; parents are matched by class name
         */
        public boolean isReachable(MivorioActivity activity, String flavor) {
            // The first parent class that the package manager knows as an activity of this app
            // makes the screen reachable. flavor plays no part in the lookup.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Flags 0 ask for no extra data. The call throws NameNotFoundException for a
                    // class that is not a declared activity.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next one.
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout; called from onCreate, before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is looked up, so a toolbar that the screen installs here is
        // in place by then.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // This is null for themes without an action bar; in that case nothing is set or hidden.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Detail screens show the up button even when no parent screen is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Runs after onCreate has finished, so the screen's views exist. Screens without a
            // toolbar get no swatch.
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colour is known, so a screen can match its own controls to it.
     *
     * @param color the toolbar colour
     * @param accentColor a colour for text and icons on it, or -1 to take the toolbar theme's
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /**
     * Called when ads may be loaded again; the ad service is a stand-in here (AdManager).
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has filled the menu from inflater.
     *
     * @param hideMenu true to keep the menu from showing
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // super is always called first; hideMenu then forces false so the menu is not shown.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }
}
