/*
 * Holds three link patterns: a stricter web pattern built around the platform's, and the
 * platform's mail and phone patterns unchanged.
 */
package com.wellavan.campusaffairs.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns that Linkify turns into web, mail and phone links
 */
public class LinkPatterns {
    /**
     * A web address without its scheme, which Linkify puts before it; it never starts within a
     * word, a host or an e-mail address, nor ends before an '@'
     */
    public static final Pattern WEB_URLS = Pattern.compile(
            "(?<![\\w.@-])(?![a-zA-Z]+://)(?:" + Patterns.WEB_URL.pattern() + ")(?!@)");
    public static final Pattern EMAIL_ADDRESSES = Patterns.EMAIL_ADDRESS;
    public static final Pattern PHONE_NUMBERS = Patterns.PHONE;
}
