/*
 * Shows the RSS event details fragment in the shared container under the events title. It also
 * owns a progress dialog that cannot be cancelled, has no title and has a transparent background,
 * which showProgress shows or hides.
 */
package com.wellavan.campusaffairs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.RssEventDetailsFragment;

public class RSSEventDetailsActivity extends ContainerActivity {
    private Dialog progressDialog;

    /**
     * Called in onCreate before the content fragment is set, so showProgress works from then on.
     */
    private void createProgressDialog() {

        progressDialog = new Dialog(this);
        progressDialog.setCancelable(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progressbar_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
    }

    // Shows the progress dialog when true, dismisses it when false
    public void showProgress(boolean show) {
        // Calls made before the dialog is created do nothing.
        if (progressDialog != null) {
            // Hiding happens only while the dialog is showing; asking to show it calls show again
            // even if it is already up.
            if (!show && progressDialog.isShowing())
                progressDialog.dismiss();
            else if (show)
                progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createProgressDialog();
        setContentFragment(new RssEventDetailsFragment());
        showFragment(R.string.title_events);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it does not stay up after the activity is gone.
        showProgress(false);
    }

}
