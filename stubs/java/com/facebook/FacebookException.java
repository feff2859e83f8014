// Stand-in for the Facebook SDK 4.x class com.facebook.FacebookException: the error type passed
// to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }

    public FacebookException(Throwable cause) {
        super(cause);
    }
}
