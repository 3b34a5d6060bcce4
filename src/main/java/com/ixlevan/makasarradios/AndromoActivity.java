package com.ixlevan.makasarradios;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of every station screen. The station's layout holds a toolbar (R.id.toolbar), which
 * becomes the action bar, and a navigation drawer (R.id.drawer_layout, its panel
 * R.id.navigation_drawer, its list R.id.drawer_list). When the station's parent is reachable, the
 * drawer lists the activities that getParentClassNamesArray() names, by their manifest labels, and
 * picking one opens it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /** The class names behind the drawer's entries, in their order. */
    private final List<String> drawerClassNames = new ArrayList<>();

    /** Sets the station's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the station colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the activities one level up, which the drawer lists. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** True when the drawer is offered, leading to the parent activities. */
    protected boolean isParentReachable() {
        return false;
    }

    /** A detail screen shows Up (back to where it came from) instead of the drawer. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the station's own onCreate has run, with the toolbar's colour and the colour
     * for icons on it (-1: none, the station derives it from its toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int iconColor) {
    }

    /** Called when the ads may be loaded; the stations reload their ad container. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        setUpNavigation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
            drawerToggle.syncState();
        onToolbarSwatchReady(getToolbarColor(), -1);
        onDelayedAdLoad();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    /** Sets the toolbar's title from a string resource. */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * The base's part of the options menu, which the stations return from onCreateOptionsMenu after
     * inflating their own items. The base adds no items of its own; true shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    private void setUpNavigation() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBar actionBar = getSupportActionBar();
        if (isDetailActivity()) {
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        } else if (drawerLayout != null && isParentReachable()) {
            fillDrawer();
            if (actionBar != null) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            return;
        }
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** Lists the parent activities by their manifest labels; this activity's entry is checked. */
    private void fillDrawer() {
        ListView list = (ListView) findViewById(R.id.drawer_list);
        if (list == null)
            return;
        PackageManager packageManager = getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        drawerClassNames.clear();
        for (String className : getParentClassNamesArray()) {
            try {
                labels.add(packageManager.getActivityInfo(new ComponentName(this, className), 0)
                        .loadLabel(packageManager));
                drawerClassNames.add(className);
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app: it isn't listed.
            }
        }
        list.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_activated_1, labels));
        int own = drawerClassNames.indexOf(getClass().getName());
        if (own != -1)
            list.setItemChecked(own, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDrawerEntry(position);
            }
        });
    }

    private void openDrawerEntry(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        String className = drawerClassNames.get(position);
        if (!className.equals(getClass().getName()))
            startActivity(new Intent().setClassName(this, className));
    }

    /** The toolbar's colour: the theme's colorPrimary, or -1 when the theme has none. */
    private int getToolbarColor() {
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return -1;
    }

    /** Answers, for the stations, how the app's navigation reaches a screen's parents. */
    public static class ActivityHelper {
        /** The app's navigation style: a navigation drawer. */
        private static final String NAVIGATION_STYLE = "material";

        /**
         * True when the app navigates in the given style and the activity's parent list names an
         * activity other than itself, so that the drawer leads somewhere.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!NAVIGATION_STYLE.equals(style) || !(activity instanceof AndromoActivity))
                return false;
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName()))
                    return true;
            }
            return false;
        }
    }
}
