/*
 * Gives every screen the same start. onCreate sets the layout through the subclass. If the
 * subclass enables a toolbar and the layout has one, it then installs that toolbar as the action
 * bar, showing the up arrow when isParentReachable says so. onPostCreate runs after the subclass's
 * onCreate, resolves the toolbar theme's primary colour and passes it to onToolbarSwatchReady. Up
 * navigation finishes the screen. The abstract methods are the settings each screen supplies.
 */
package com.lordezo.almoulik;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, makes the
 * layout's toolbar the action bar and hands the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar; onPostCreate then skips
     * the swatch.
     */
    private Toolbar toolbar;

    /**
     * Finds whether a screen has a parent to go up to: a class named in its
     * getParentClassNamesArray other than its own. The style names the navigation look.
     */
    static class ParentNavigation {
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Returns true on the first listed name that differs from this screen's own class,
                // so a list holding only the screen itself, or nothing, gives false. Example: a
                // screen of class pkg.Detail that lists "Main" is reachable; one that lists only
                // "Detail" is not.
                if (!activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar lives in the layout that the subclass
        // sets here.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is not null here, because a toolbar was just installed as
                // the action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The swatch is handed over once the screen's own onCreate has built its views, so the
     * screen can colour them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int themeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 means no toolbar theme is set, and white is
            // used as the primary colour.
            int primaryColor = themeId != 0 ? ThemeUtils.getThemePrimaryColor(this, themeId) : 0xffffffff;
            onToolbarSwatchReady(primaryColor, 0xffffffff);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and shows whatever lies under it on the back stack; no parent
        // screen is started.
        finish();
        return true;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by the screen once it has inflated its items into menu with inflater. This base has
     * no items of its own, so addOwnItems changes nothing. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when a banner may be loaded after the start; the base has no banner of its own. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names (after the package) of the screens this one may go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar theme's primary colour and an accent; 0xffffffff where there is none. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();
}
