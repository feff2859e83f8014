/*
 * Shows the web page fragment inside the container screen under the PDF title, and shows a
 * blocking progress dialog as soon as the screen is created. The dialog stays up until
 * showProgress(false) is called, at the latest from onDestroy.
 */
package com.wellavan.campusaffairs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.WebPageFragment;

public class WebViewActivity extends ContainerActivity {
    /**
     * Created in onCreate; showProgress does nothing while it is null.
     */
    private Dialog progressDialog;

    private void initProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.setCancelable(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progressbar_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * false dismisses only a visible dialog; true shows it again.
     */
    public void showProgress(boolean show) {
        if (progressDialog != null) {
            if (show == false && progressDialog.isShowing()) {
                progressDialog.dismiss();
            } else if (show) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before showProgress(true) below; otherwise that call finds a null dialog and
        // shows nothing.
        initProgressDialog();

        // Shown before the fragment is added, and it cannot be cancelled, so the screen is blocked
        // until showProgress(false).
        showProgress(true);

        // Set first, because showFragment ignores the call without a stored fragment.
        setContentFragment(new WebPageFragment());
        showFragment(R.string.title_pdf);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if the screen is destroyed while it is still up.
        super.onDestroy();

        // Make sure progress dialog is closed
        showProgress(false);
    }
}
