package com.TorriDor.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's activities: sets the layout through the subclass's setContentView() hook,
 * installs the toolbar as the action bar and handles Up by starting the parent activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable())
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, getPackageName() + "." + parent);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the title on the support action bar, or as the activity title when there is none. */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Called by subclasses after they have filled the menu. The base adds no items of its own;
     * returns whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
        return true;
    }

    /** Hook for a delayed ad load; the base has nothing to load. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the activity's layout. */
    protected abstract void setContentView();

    /** Class names relative to the package, the first other than this class being the parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** The first listed class name other than the activity's own simple name, or null. */
    private static String findParentClassName(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null)
            return null;
        String own = activity.getClass().getSimpleName();
        for (String name : names) {
            if (name != null && name.length() > 0 && !name.equals(own))
                return name;
        }
        return null;
    }

    static class ParentChecker {
        /** True when the activity lists a parent class other than itself and that class exists. */
        boolean isReachable(Activity activity, String unused) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String parent = findParentClassName((AndromoActivity) activity);
            if (parent == null)
                return false;
            try {
                Class.forName(activity.getPackageName() + "." + parent);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
