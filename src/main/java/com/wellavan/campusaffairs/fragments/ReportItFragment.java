/*
 * Shows a report form for the current role, using contents and help text from the stored display
 * settings and a message box whose enabled state follows the role's stored box state. requestData
 * registers for settings changes and asks MainService for data, and each change calls
 * updateContent(true), which reapplies the box state only when it differs from the one last
 * applied. Pressing send starts a MainService action with the message and shows a progress dialog
 * until onItemChanged (success) or onChanged (error) reports back for the ReportIt announcement.
 * Listeners are set in onResume and cleared in onPause, so callbacks reach this fragment only
 * while it is resumed.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.MainActivity;
import com.wellavan.campusaffairs.MainService;
import com.wellavan.campusaffairs.cache.CacheController;
import com.wellavan.campusaffairs.cache.DisplaySettings;
import com.wellavan.campusaffairs.model.UserRole;
import com.wellavan.campusaffairs.response.ApiResult;
import com.wellavan.campusaffairs.util.AppConfig;

import java.util.Locale;

public class ReportItFragment extends BaseFragment 
        implements CacheController.NotificationListener, DisplaySettings.ContactsListener
{
    ScrollView scrollView;
    TextView contentsText;
    TextView helpTextView;
    EditText messageInput;
    /**
     * Shown from send until a result callback arrives, and also dismissed in onPause so it does
     * not stay over another screen.
     */
    Dialog progressDialog;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_report_it, container, false);
        // The layout's root must be the ScrollView; any other root type makes this cast throw.
        scrollView =  (ScrollView)view;
        
        contentsText =  (TextView)view.findViewById(R.id.tvContents);
        helpTextView =  (TextView)view.findViewById(R.id.tvHelpTexts);
        messageInput = (EditText)view.findViewById(R.id.etMessage);

        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progressbar_dialog);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
       
        // Without this the surrounding ScrollView would take vertical drags, so a long message
        // could not be scrolled inside the input.
        messageInput.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override 
            public boolean onTouch(View v, MotionEvent event)
            {
                // Tells the parent view to not intercept the touch event
                v.getParent().requestDisallowInterceptTouchEvent(true);
                 
                // Let the parent intercept touch events again once the finger is lifted
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) 
                {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the EditText's own handling, so cursor
                // placement and typing still work.
                return false;
            }
        });

        // Stored settings are shown at once, and passing false forces the box state onto these new
        // views whatever was applied before.
        updateContent(false);
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());

        return view;
    }
	
    @Override
    public void onContactsItemChanged(int code, String message) 
    {
    }
    
	@Override
	public void onChanged(final int errorCode, final String message, final ApiResult.Announcement type)
	{
		// Dismissed for every announcement type, even ones this fragment shows no message for.
		progressDialog.dismiss();
		// Errors for other announcements are ignored here; only a failed report is shown to the
		// user.
		if(type == ApiResult.Announcement.ReportIt)
		{
			showMessageDialog(5, errorCode, getString(R.string.title_msgbox_error), message, 0, this);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
        MenuItem sendItem = menu.findItem(R.id.menu_action_send);
        if (sendItem != null)
        {
            // Send is enabled only when the current role's stored box state is exactly 1.
            sendItem.setEnabled(CampusAffairs.getInstance().getPopupPreferences().getReportItBoxState(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId()) == 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
		if (inflater != null && menu != null)
		{
            // Clearing first drops items added by the activity or another fragment, leaving only
            // the send action.
            menu.clear();
	        inflater.inflate(R.menu.menu_send, menu);
		}
    }

	@Override
	public void onItemChanged(ApiResult.Announcement type) 
	{
		// Hide progress dialog...
		progressDialog.dismiss();
		// The success dialog is limited to the ReportIt announcement.
		if(type == ApiResult.Announcement.ReportIt)
		{
			showMessageDialog(5, 0, getString(R.string.title_msgbox_success), getString(R.string.reportit_success_response), 0, this);
		}
	}
    
    @Override
    protected void updateContent(boolean onlyIfChanged) 
    {
        UserRole role = CampusAffairs.getInstance().getPopupPreferences().getCurrentRole();
        // With no role, or a role id of -1, nothing is touched and the views keep what they
        // showed.
        if(role != null && role.getId() != -1)
        {
            DisplaySettings settings = CampusAffairs.getInstance().getPopupPreferences();

            // Contents...
            String contents = settings.getContents(role.getId());
            // A stored value equal to the US English default is treated as unset and replaced by
            // the default in the device's language; for example, a record holding the English
            // default text shows the translated text on a device in another locale.
            if (contents.isEmpty() || contents.equals(AppConfig.getLocalizedString(getContext(), R.string.reportit_contents_default, Locale.US))) 
            {
                contents = getString(R.string.reportit_contents_default);
            }
            contentsText.setText(contents);

            // Help Texts...
            String helpTextsValue = settings.getHelpText(role.getId());
            if (helpTextsValue.isEmpty() || helpTextsValue.equals(AppConfig.getLocalizedString(getContext(), R.string.reportit_helptext_default, Locale.US))) 
            {
                helpTextsValue = getString(R.string.reportit_helptext_default);
            }
            helpTextView.setText(helpTextsValue);

            int reportBoxState = settings.getReportItBoxState(role.getId());
            // Enable state, dimming and scroll are applied to newly made views (onlyIfChanged false),
            // and otherwise only when the stored state differs from the one last applied. The
            // applied state is saved first.
            if (!onlyIfChanged || reportBoxState != settings.getAppliedReportItBoxState(role.getId())) 
            {
                settings.setAppliedReportItBoxState(role.getId(), reportBoxState);

                // Any state other than 1, such as 0 or a negative value, disables the form and
                // dims it to half opacity.
                boolean boxEnabled  = ( reportBoxState == 1 ? true : false);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                messageInput.setEnabled(boxEnabled);
                helpTextView.setEnabled(boxEnabled);
                contentsText.setEnabled(boxEnabled);
                contentsText.setClickable(boxEnabled);
                scrollView.setAlpha(boxEnabled ? 1.0f : 0.5f);

                // Rebuilding the menu makes onPrepareOptionsMenu check the send item against the
                // new state; this is skipped until the fragment is marked loaded.
                if (getActivity() != null && loaded)
                {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if (item != null && item.getItemId() == R.id.menu_action_send)
        {
          String message = messageInput.getText().toString();
          // An empty message sends nothing, but the send click is still consumed.
          if (!message.isEmpty())
          {
        	  // Each line feed becomes a carriage return plus line feed, so "a\nb" is sent as
        	  // "a\r\nb".
        	  message = message.replaceAll("(\n)", "\r\n");
        	  final int roleId = CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId();
        	  progressDialog.show();
              messageInput.setText("");
              // The listener is registered before the action starts so the result reaches this
              // fragment; the input was already cleared, so the text is not restored if sending
              // fails.
              CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);
              MainService.startAction(getActivity(), 9, message, roleId);
          }
          return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getSectionId() 
    {
        return 5;
    }

    @Override
    protected void scrollToTop() 
    {
        if (scrollView != null && scrollView.getVisibility() == View.VISIBLE)
        {
            // Posting defers the scroll until pending layout has run, so it acts on the final
            // content height.
            scrollView.post(new Runnable() 
            {
                @Override
                public void run()
                {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    @Override
    protected void requestData(final int roleId) 
    {
        // Registering here routes later settings changes to onContactsChanged and so to
        // updateContent(true).
        CampusAffairs.getInstance().getPopupPreferences().setContactsListener(this);

        // The 300 ms delay runs on the calling thread's looper, and roleId is captured now, so a
        // role change during the delay does not alter the request; the literal 5 passed as text
        // equals this fragment's section id.
        new Handler().postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                MainService.startAction(getActivity(), 3, String.valueOf(5), roleId);
            }
        }, 300);
    }

    @Override
    public void onContactsChanged() 
    {
        // Reapplies the box state only if the stored one has changed since it was last applied.
        updateContent(true);
    }  

    @Override
    public void onResume() 
    {
        super.onResume();
        // Re-registered because onPause clears both listeners; the host activity must be
        // MainActivity, or the keyboard call below throws on its cast.
        CampusAffairs.getInstance().getPopupPreferences().setContactsListener(this);
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(this);

        ((MainActivity)getActivity()).hideKeyboard();
    }

    @Override
    public void onPause() {
		super.onPause();
		progressDialog.dismiss();
        // Clearing both listeners stops callbacks from touching views while the fragment is
        // paused.
        CampusAffairs.getInstance().getPopupPreferences().setContactsListener(null);
        CampusAffairs.getInstance().getDatabaseHelper().setNotificationListener(null);
    }
}
