// Stand-in for the Facebook SDK 4.x interface com.facebook.share.Sharer: only its Result class,
// the result type of the share dialog's callback (FacebookCallback<Sharer.Result>).
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /**
         * Id of the post that the share made; may be null.
         */
        public String getPostId() {
            return postId;
        }
    }
}
