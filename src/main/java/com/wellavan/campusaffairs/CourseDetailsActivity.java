/*
 * Hosts CourseDetailsFragment in ContainerActivity and owns a borderless, non-cancelable progress
 * dialog that showProgress shows and dismisses.
 */
package com.wellavan.campusaffairs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.CourseDetailsFragment;

public class CourseDetailsActivity extends ContainerActivity {

  private Dialog progressDialog;

  private void initProgressDialog() {
    progressDialog = new Dialog(this);
    // Not cancelable, so back presses and outside taps cannot close it; only showProgress(false)
    // does.
    progressDialog.setCancelable(false);
    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    progressDialog.setContentView(R.layout.progressbar_dialog);
    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }

  /**
   * True shows the progress dialog and false dismisses it if it is showing.
   * Before initProgressDialog it does nothing.
   */
  public void showProgress(boolean show) {
    if (progressDialog != null) {
      if (!show && progressDialog.isShowing()) {
        progressDialog.dismiss();
      } else if (show) {
        progressDialog.show();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The dialog is built before the fragment is set, so showProgress calls from the fragment find
    // it instead of doing nothing.
    initProgressDialog();
    setContentFragment(new CourseDetailsFragment());
    showFragment(R.string.title_courses);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses a still-showing dialog so it does not outlive the activity window.
    showProgress(false);
  }
}
