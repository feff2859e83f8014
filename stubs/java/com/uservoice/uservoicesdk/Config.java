// Stand-in for the UserVoice SDK class com.uservoice.uservoicesdk.Config: the feedback site that
// FeedbackLauncher passes to UserVoice.init (new Config(site)).
package com.uservoice.uservoicesdk;

public class Config {

    private final String site;

    public Config(String site) {
        this.site = site;
    }

    /**
     * The feedback site's host name, such as "example.uservoice.com".
     */
    public String getSite() {
        return site;
    }
}
