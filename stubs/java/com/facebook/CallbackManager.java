// Stand-in for the Facebook SDK 4.x interface com.facebook.CallbackManager: the fragment hands
// its activity results to it (onActivityResult) and ShareDialog registers its callback with it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns true when the result belonged to a Facebook dialog and was handled.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            // The stand-in's share dialog leaves the app through a browser and never starts an
            // activity for a result, so no result is ever Facebook's to handle.
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
