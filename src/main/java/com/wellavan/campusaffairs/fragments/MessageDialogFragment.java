/*
 * Holds no logic of its own; it only nests the callback interface, whose two button methods each
 * receive the dialog's int code.
 */
package com.wellavan.campusaffairs.fragments;

/**
 * Message dialogs are shown by AppConfig.showMessageDialog; a fragment hears of their buttons
 * through these callbacks.
 */
public class MessageDialogFragment {

    public interface FragmentCallbacks {
        void onPositiveButtonClick(int code);

        void onNegativeButtonClick(int code);
    }
}
