/*
 * Gives the audio screens one shared lifecycle. onCreate asks the subclass for its layout. If the
 * toolbar is enabled, it then installs the layout's R.id.toolbar as the support action bar and
 * turns on the Up arrow according to isParentReachable. onPostCreate then calls two empty hooks
 * that subclasses may override: first the toolbar-colour hook with unknown colours, then the ad
 * hook. A Home press finishes the screen only when a parent is reachable. ParentChecker works out
 * reachability from the class names the subclass lists.
 */
package com.brisalix.jlab.com;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: it sets the screen's layout, makes the layout's toolbar the action
 * bar and shows the Up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate, before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names of the activities this one can go up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The screen's type and title as the analytics hooks name them.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById below, since the toolbar is looked up in the layout
        // this call sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips setSupportActionBar, so the action bar below is
            // whatever the theme supplies and may be null, which the next check covers.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from an image here: -1 leaves the bar's background and takes the
        // text colour from the toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar colours are known; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called after onCreate, when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing, rather than starting the parent, returns to whatever screen lies below in the
        // back stack. When no parent is reachable, the press falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent class names is a class of this app other than the
         * screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String themeKey) {
            // A null array means no parent. Otherwise each name is tried in turn, and the first
            // one that loads as a class other than this screen's own class decides.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // Example: names {own class, other class} skip the first entry and return
                        // true on the second; names {own class} alone return false, as does a list
                        // of names that fail to load.
                        if (Class.forName(name) != activity.getClass()) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }
}
