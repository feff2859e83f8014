/*
 * Shows the settings rows and routes taps: the About, Push Notifications and Share This App rows
 * carry integer tags 1 to 3, and a shared click listener passes the tag to onSettingClicked, which
 * opens the matching activity or the share dialog. The share dialog lists app names; the chosen
 * entry builds one message from string resources and sends it through an email chooser, SMS, a
 * Twitter tweet page or the Facebook ShareDialog. Facebook sharing depends on the CallbackManager
 * and ShareDialog made in onCreate and on onActivityResult forwarding results to that manager. The
 * privacy row, when present, opens its link.
 */
package com.wellavan.campusaffairs.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.wellavan.campusaffairs.AboutActivity;
import com.wellavan.campusaffairs.NotificationSettingsActivity;

public class SettingsFragment extends BaseFragment 
{
	/**
	 * Receives activity results forwarded from onActivityResult and hands them to the share
	 * callback registered in onCreate.
	 */
	CallbackManager callbackManager;
	ShareDialog shareDialog;

    private View.OnClickListener menuClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Each clickable row must carry an Integer tag set in onCreateView; its value picks
            // the action in onSettingClicked.
            int settingId = ((Integer)v.getTag()).intValue();
            onSettingClicked(settingId);
        }
    };
    
    //Share this app...
    private void shareLink(String text, String link) 
    {
    	// When the Facebook share dialog cannot show link content, nothing happens and the user
    	// gets no feedback.
    	if (ShareDialog.canShow(ShareLinkContent.class)) 
        {
	        ShareLinkContent content = new ShareLinkContent.Builder()
	                .setContentTitle(text)
	                .setContentUrl(Uri.parse(link))
	                .build();
	        shareDialog.show(content);
    	}
    }

    private void shareOnTwitter(String message) 
    {
        // Opens the tweet compose page in whichever app handles the address, with the message as
        // its text parameter.
        String tweetUrl = String.format("https://twitter.com/intent/tweet?source=webclient&text=%s", message);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(tweetUrl));
        startActivity(intent);
    }

    private void shareBySms(String message) 
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        // The message goes in the sms_body extra, which messaging apps read as the draft text.
        intent.putExtra("sms_body", message); 
        intent.setData(Uri.parse("sms:"));
        startActivity(intent);
    }

    private void shareByEmail(String message)
    {
        // appendQueryParameter encodes the body, so spaces and symbols in the message survive in
        // the mailto address; the subject is left empty.
        Uri uri = Uri.parse("mailto:")
                .buildUpon()
                .appendQueryParameter("subject", "")
                .appendQueryParameter("body", message)
                .build();

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // The chooser lets the user pick a mail app under the settings_send_mail_via title.
        getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.settings_send_mail_via)));
    }
    //END Share this app

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView about = (TextView)view.findViewById(R.id.tvAbout);
        about.setOnClickListener(menuClickListener);
        // Tags 1, 2 and 3 must match the cases in onSettingClicked.
        about.setTag(Integer.valueOf(1));

        TextView pushNotifs = (TextView)view.findViewById(R.id.tvPushNotifs);
        pushNotifs.setOnClickListener(menuClickListener);
        pushNotifs.setTag(Integer.valueOf(2));

        TextView shareThisApp = (TextView)view.findViewById(R.id.tvShareThisApp);
        shareThisApp.setOnClickListener(menuClickListener);
        shareThisApp.setTag(Integer.valueOf(3));
        
        TextView privacyPolicy = (TextView)view.findViewById(R.id.tvPrivacyPolicy);
        // The privacy row is optional in the layout, so its absence is tolerated.
        if (privacyPolicy != null)
        {
        	privacyPolicy.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			Intent intent = new Intent(Intent.ACTION_VIEW);
        			intent.setData(Uri.parse(getString(R.string.privacy_link)));
        			startActivity(intent);
        		}
        	});
        }
        return view;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here lets the Facebook share activity report back to the callback registered
		// in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		callbackManager = CallbackManager.Factory.create();
		// Built against this fragment, so share results come back through this fragment's
		// onActivityResult.
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() 
		{
		    @Override
		    public void onSuccess(Sharer.Result result)
		    {
		    }

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onError(FacebookException error)
		    {

		    }
		});
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        if (inflater != null && menu != null)
        {
            // Clearing leaves the toolbar without actions from other fragments while settings
            // show.
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void updateContent(boolean withEmptyMessage) 
    {
        // Do nothing. Our top views does not update.
    }

    public void openNotificationSettings()
    {
        startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
    }

    @SuppressLint("NewApi")
    public void showShareDialog()
    {
        // Any failure while building or showing the dialog is printed, and the dialog is then not
        // shown.
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                	// Do not do anything, just close the dialog.
                }
            })
            .setItems(R.array.share_this_app_appnames, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    try
                    {
                        // Built on each tap: the share text embeds the school name and the link
                        // embeds this app's package name; any exception here is swallowed, so a
                        // failed share does nothing visible.
                        String shareText = getString(R.string.share_this_app_text, new Object[] { getString(R.string.school_name_small_caps) } );
                        String appLink = getString(R.string.share_this_app_link, new Object[] { getActivity().getPackageName() } );
                        String message = String.format("%s %s", shareText, appLink);
                        // Positions start at 1 because the header view added to the list below
                        // takes position 0; for example, tapping the first app name gives which =
                        // 1 and sends by email.
                        switch(which)
                        {
                            case 1://Email
                                shareByEmail(message);
                                break;
                            case 2://SMS
                                shareBySms(message);
                                break;
                            case 3://Twitter
                                shareOnTwitter(message); 
                                break;
                            case 4://Facebook
                                shareLink(shareText, appLink); 
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
            AlertDialog dialog = builder.create();

            TextView headerView = new TextView(getActivity());
            // Title padding is applied on the left and, at half that size, at the bottom.
            headerView.setPadding((int)getResources().getDimension(R.dimen.share_this_app_dialog_title_padding), 0, 0, (int)getResources().getDimension(R.dimen.share_this_app_dialog_title_padding) / 2);
            headerView.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);

            headerView.setText(R.string.share_via);
            headerView.setClickable(false);
            headerView.setGravity(Gravity.CENTER);
            headerView.setTextColor(Color.rgb(1, 120, 250));
            ListView list = dialog.getListView();
            if (list != null)
            {
                list.addHeaderView(headerView);
                // Activity.getDrawable(int) exists only from Lollipop on, so older versions go
                // through Resources instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    list.setDivider(getActivity().getResources().getDrawable(R.drawable.line_divider));
                }
                else
                {
                    list.setDivider(getActivity().getDrawable(R.drawable.line_divider));
                }
            }
            dialog.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void openAbout() 
    {
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    @Override
    public int getSectionId()
    {
        return 8;
    }

    @Override
    protected void scrollToTop() 
    {

    }

    /**
     * Settings need no data, so no request is made.
     */
    @Override
    protected void requestData(int roleId) 
    {
    }

    public void onSettingClicked(int settingId)
    {
        // Ids other than 1 to 3 fall to default and are ignored.
        switch(settingId)
        {
            case 1: // About
                openAbout();
                break;
            case 2: // Push notifications
                openNotificationSettings();
                break;
            case 3: // Share this app
                showShareDialog();
                break;
            default:
                break;
        }
    }

}
