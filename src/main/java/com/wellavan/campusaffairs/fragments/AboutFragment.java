/*
 * Fills the about screen's text views when its view is created: an app name built from an HTML
 * string with the school name, the installed version, the school name from the popup preferences,
 * and HTML about and contact lines. Tapping the phone or mail line opens a tel: or mailto: view
 * intent built from that line's shown text.
 */
package com.wellavan.campusaffairs.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;

public class AboutFragment extends Fragment {

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);



        TextView appNameView = (TextView) rootView.findViewById(R.id.tvAboutAppName);

        // The app-name string is a format with one argument, filled with the small-caps school
        // name string and then parsed as HTML so its markup renders as styling.
        appNameView.setText (
            Html.fromHtml(
            getString(R.string.settings_about_appname,
                    getString(R.string.school_name_small_caps)
        )
            ));

        TextView version = (TextView)rootView.findViewById(R.id.tvAppVersion);

        // The version name comes from this package's own PackageInfo; if the lookup throws
        // NameNotFoundException, the view keeps whatever text the layout gave it.
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(getString(R.string.settings_about_appversion, versionName));
        } catch (PackageManager.NameNotFoundException e) {

        }

        TextView schoolView = (TextView) rootView.findViewById(R.id.tvAboutSchool);
        schoolView.setText(CampusAffairs.getInstance().getPopupPreferences().getSchoolName());

        TextView aboutAppView = (TextView) rootView.findViewById(R.id.tvAboutWellavan);
        aboutAppView.setText(Html.fromHtml(getString(R.string.settings_about_campusaffairs)));





        final TextView phoneView = (TextView) rootView.findViewById(R.id.tvAboutContactPhone);
        phoneView.setText(Html.fromHtml(getString(R.string.settings_about_contact_tel)));
        phoneView.setLinkTextColor(getResources().getColor(R.color.linkText));

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getText returns the rendered text, so any HTML markup in the contact string
                    // is already gone from what is appended after tel:.
                    Intent dialIntent = new Intent (Intent.ACTION_VIEW, Uri.parse("tel:"+phoneView.getText()) );
                    // If no activity handles the intent, startActivity throws and the catch leaves
                    // the tap with no effect.
                    startActivity(dialIntent);

                } catch (Exception e) {

                }
            }
        });

        final TextView mailView = (TextView) rootView.findViewById(R.id.tvAboutContactMailTo);
        mailView.setText(Html.fromHtml(getString(R.string.settings_about_contact_mailto)));
        mailView.setLinkTextColor(getResources().getColor(R.color.linkText));

        mailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Built the same way as the phone intent, from the mail line's shown text
                    // placed after mailto:.
                    Intent mailIntent = new Intent (Intent.ACTION_VIEW, Uri.parse("mailto:"+mailView.getText()) );
                    startActivity(mailIntent);

                } catch (Exception e) {

                }
            }
        });


        return rootView;
    }
}
