/*
 * Shows the news bytes details fragment inside the shared container, with the news bytes title.
 */
package com.wellavan.campusaffairs;

import android.os.Bundle;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.fragments.NewsBytesDetailsFragment;

public class NewsBytesDetailsActivity extends ContainerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(new NewsBytesDetailsFragment());
        showFragment(R.string.title_news_bytes);
    }
}
