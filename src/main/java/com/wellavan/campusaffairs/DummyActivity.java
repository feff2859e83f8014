/*
 * Has no layout: it calls MainService.startActionNoRole with the application context and the value
 * 15, then finishes at once.
 */
package com.wellavan.campusaffairs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DummyActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MainService.startActionNoRole(getApplicationContext(), 15);
    finish();
  }
}
