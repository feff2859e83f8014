/*
 * Hosts a single content fragment under a toolbar that serves as the action bar, showing a back
 * arrow that closes the screen. A subclass stores its fragment with setContentFragment and then
 * calls showFragment, which puts the fragment into the container view and uses one string resource
 * as both fragment tag and toolbar title. onPause and onResume flip the shared background flag in
 * the app's popup preferences.
 */
package com.wellavan.campusaffairs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.campusaffairs.acmecampus.R;

/**
 * ContainerActivity hosts one Fragment in the Fragments manager of the parent Activity
 * Toolbar is dealt with for title text and the navigation icon
 */

public abstract class ContainerActivity extends AppCompatActivity {
    /**
     * Nothing is shown until this is set; showFragment does nothing while it is null.
     */
    protected Fragment contentFragment;

    /**
     * Stays -1 unless assigned, and -1 makes onCreate use the default container layout.
     */
    private int layoutResId = -1;

    private void setToolbarTitle(CharSequence title) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
    }

    private void setHomeUpEnabled(boolean enabled) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Must run after onCreate has set the layout, because the replace targets container_body from
     * that layout. Example: a subclass passes its title resource, and that string becomes both the
     * fragment tag and the toolbar title.
     */
    protected void showFragment(int resourceId) {
        if (contentFragment != null) {
            String title = getString(resourceId);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container_body, contentFragment, title);
            fragmentTransaction.commit();
            setToolbarTitle(title);
        }
    }

    public void setContentFragment(Fragment fragment) {
        contentFragment = fragment;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this activity and returns to whatever started it, rather than going to a
        // declared parent screen.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whichever layout is used must contain toolbar and pager_container views, since the next
        // lines use them without null checks.
        setContentView(layoutResId == -1 ? R.layout.activity_container : layoutResId);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.pager_container).setVisibility(View.GONE);
        setHomeUpEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mark the app as being in background
        CampusAffairs.getInstance().getPopupPreferences().setAmInBackground(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mark the app as being in foreground
        CampusAffairs.getInstance().getPopupPreferences().setAmInBackground(false);

        // Rebuilds the options menu each time the screen comes back to the front.
        supportInvalidateOptionsMenu();
    }
}
