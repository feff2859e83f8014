package com.wellavan.campusaffairs.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns that Linkify turns into web, mail and phone links
 */
public class LinkPatterns {
    public static final Pattern WEB_URLS = Patterns.WEB_URL;
    public static final Pattern EMAIL_ADDRESSES = Patterns.EMAIL_ADDRESS;
    public static final Pattern PHONE_NUMBERS = Patterns.PHONE;
}
