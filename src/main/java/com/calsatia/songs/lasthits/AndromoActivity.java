package com.calsatia.songs.lasthits;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content, the layout's Toolbar as the action bar, and
 * Up to a parent screen listed in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the screen that Up leads to.
     */
    public static class ParentChecker {
        /**
         * True when getParentClassNamesArray() names a screen other than the activity itself.
         * The theme names the Up arrow's style and does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            String self = activity.getClass().getName();
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    String className = activity.getPackageName() + "." + name;
                    if (!className.equals(self)) {
                        return className;
                    }
                }
            }
            return null;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so the toolbar's colour is handed on
     * here, with -1 for "no theme colour of its own".
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int color = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    /**
     * Called with the toolbar's colour once the toolbar is set up, -1 when it has none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The screen inflates its own menu first; the base adds no items of its own, whatever
     * addBaseItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A hook for a banner that loads late. Ads are not rebuilt here (AdManager is a stand-in), so
     * nothing calls it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, ParentChecker.findParent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
