/*
 * Builds a no-title dialog that shows a title and a message with either one OK button or an
 * OK/Cancel pair. In mode 2 it also shows a domain and app-key form filled from AppConfig.
 * newInstance sets plain fields, onCreateView applies them to the inflated layout, and onClick
 * dismisses the dialog and then reports the mode to the listener, first writing the form back to
 * AppConfig in mode 2. Title and message are restored from saved state and can be replaced by
 * extras on the host activity's intent.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.util.AppConfig;

/**
 * Alert dialog can be used to display the message
 * to the user and let them take some action.
 */
public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These values are set by newInstance as plain fields, not fragment arguments, so a copy
     * re-created by the system starts with them unset; only the title and message come back,
     * from the saved state in onCreateView.
     */
    private String message;
    private String title;
    /**
     * When null, every button only dismisses the dialog.
     */
    private AlertDialogListener listener;
    /**
     * The mode is passed back to the listener as the dialog id, and the value 2 also turns on the
     * settings form.
     */
    private int mode;
    private boolean showCancel;
    private boolean showAppSettings;
    /**
     * These are assigned only when the settings view is found in mode 2, and onClick reads them in
     * mode 2.
     */
    private EditText domainField, appKeyField;

    public static AlertDialogFragment newInstance(String title,
                                                  String message, int mode, boolean showCancel,
                                                  AlertDialogListener listener) {
        AlertDialogFragment frag = new AlertDialogFragment();
        frag.title = title;
        frag.message = message;
        frag.listener = listener;
        frag.mode = mode;
        frag.showCancel = showCancel;
        // The settings form is tied to the mode, so only mode 2 shows it and saves it.
        frag.showAppSettings = mode == 2;

        // With no window title, the title view in the layout is the only title shown.
        frag.setStyle(STYLE_NO_TITLE, 0);
        return frag;
    }

    /**
     * Ignores the IllegalStateException thrown by the
     * superclass and returns -1 instead.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        try {
            return super.show(transaction, tag);
        } catch (IllegalStateException e) {
            // The caller gets -1 in place of the back-stack id that super would return.
            return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.alert_dialog, container, false);
        // Saved values replace the fields, which are unset after a re-creation; intent extras read
        // further down override both.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("AlertMessage");
            title = savedInstanceState.getString("AlertTilte");
        }
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.alert_dialog);
        if (linearLayout != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The dialog is made at least 90% of the screen width, so a 1080 px wide display gives
            // a minimum of 972 px.
            linearLayout.setMinimumWidth((displaymetrics.widthPixels * 90) / 100);
        }
        TextView textview_dialog_title = (TextView) view.findViewById(R.id.textview_dialog_title);
        if (textview_dialog_title != null) {
            textview_dialog_title.setText(title);
        }
        TextView textview_dialog_text = (TextView) view.findViewById(R.id.textview_dialog_text);
        if (textview_dialog_text != null) {
            textview_dialog_text.setText(message);
        }
        Button button_dialog_ok = (Button) view.findViewById(R.id.button_dialog_ok);
        if (button_dialog_ok != null) {
            // The lone OK button appears only without a cancel option, because the cancel row
            // below carries its own OK button.
            button_dialog_ok.setVisibility(showCancel ? View.GONE : View.VISIBLE);
            button_dialog_ok.setOnClickListener(this);
        }

        // display app settings
        if (showAppSettings) {
            View appSettings = view.findViewById(R.id.view_app_settings);
            if (appSettings != null) {
                // The settings form takes the place of the message text.
                if (textview_dialog_text != null)
                    textview_dialog_text.setVisibility(View.GONE);
                appSettings.setVisibility(View.VISIBLE);
                domainField = (EditText) view.findViewById(R.id.etDomainName);
                appKeyField = (EditText) view.findViewById(R.id.etAppKey);

                // The fields are prefilled with the stored values so the user edits the current
                // settings.
                domainField.setText(AppConfig.getDomain(getActivity().getApplicationContext()));
                appKeyField.setText(AppConfig.getAppKey(getActivity().getApplicationContext()));
            }

        }

        // Cancel mode shows a separate row whose OK (ok1) and Cancel buttons both route to
        // onClick.
        if (showCancel) {
            if (button_dialog_ok != null)
                button_dialog_ok.setVisibility(View.GONE);
            View view_dialog_cancel = view.findViewById(R.id.view_dialog_cancel);
            if (view_dialog_cancel != null) {
                view_dialog_cancel.setVisibility(View.VISIBLE);

                Button button_dialog_ok1 = (Button) view.findViewById(R.id.button_dialog_ok1);
                if (button_dialog_ok1 != null) {
                    button_dialog_ok1.setVisibility(showCancel ? View.VISIBLE : View.GONE);
                    button_dialog_ok1.setOnClickListener(this);
                }
                Button button_dialog_cancel = (Button) view.findViewById(R.id.button_dialog_cancel);
                if (button_dialog_cancel != null) {
                    button_dialog_cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
                    button_dialog_cancel.setOnClickListener(this);
                }
            }
        }

        // These extras use the same keys as the saved state ("AlertMessage", "AlertTilte") and,
        // when present, override both the saved state and the newInstance values.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            if (intent.hasExtra("AlertMessage")) {
                message = intent.getStringExtra("AlertMessage");
                if (textview_dialog_text != null) textview_dialog_text.setText(message);
            }
            if (intent.hasExtra("AlertTilte")) {
                title = intent.getStringExtra("AlertTilte");
                if (textview_dialog_title != null) textview_dialog_title.setText(title);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The back key can dismiss the dialog, while onCreateDialog blocks dismissal by touching
        // outside it.
        setCancelable(true);
    }

    /**
     * Ignores the IllegalStateException thrown by the
     * superclass.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // make dialog itself transparent
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The message is saved only when it is non-empty, and the title is saved with it even when
        // null; the next check saves a non-empty title on its own.
        if (message != null && !message.isEmpty()) {
            savedInstanceState.putString("AlertMessage", message);
            savedInstanceState.putString("AlertTilte", title);
        }

        if (title != null && !title.isEmpty()) {
            savedInstanceState.putString("AlertTilte", title);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before any listener call, so the listener runs after the dialog
        // is closed.
        getDialog().dismiss();
        switch (view.getId()) {
            case R.id.button_dialog_ok:
            case R.id.button_dialog_ok1: {
                if (listener != null) {
                    // In settings mode the edited values are stored before onPositiveClick runs,
                    // so the listener already sees them.
                    if (mode == 2) {
                        String domainName = domainField.getText().toString();
                        String appKey = appKeyField.getText().toString();

                        AppConfig.setDomain(getActivity().getApplicationContext(), domainName);
                        AppConfig.setAppKey(getActivity().getApplicationContext(), appKey);
                    }
                    listener.onPositiveClick(mode);
                }
            }
            break;
            case R.id.button_dialog_cancel:
                if (listener != null) {
                    listener.onNegativeClick(mode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback interface to respond to button clicks.
     */
    public interface AlertDialogListener {

        /**
         * dialogid receives the mode given to newInstance.
         */
        public void onPositiveClick(int dialogid);

        public void onNegativeClick(int dialogid);

    }

}
