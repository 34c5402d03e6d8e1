/*
 * Holds the app's settings as mutable static fields that are read at each use, so a test can point
 * tumblrHost at a local server before a task starts. Also defines the two outcomes that every task
 * hands to its callback.
 */
package com.db.dailybeauties.data;

public class Enums {

    /** Ad unit of the interstitial (placeholder: no real unit is known here). */
    public static String interstitialAdUnitId = "interstitial-ad-unit-placeholder";
    /** Ad unit of the banner (placeholder: no real unit is known here). */
    public static String bannerAdUnitId = "banner-ad-unit-placeholder";

    /** The Tumblr blog whose photo posts are listed. */
    public static String tumblrBlog = "dailybeauties";
    /** Tumblr API consumer key and secret (placeholders: no real key is known here). */
    public static String consumerKey = "consumer-key-placeholder";
    public static String consumerSecret = "consumer-secret-placeholder";
    /** Host (and port) of the Tumblr API; the system property tumblr.host points it elsewhere. */
    public static String tumblrHost = System.getProperty("tumblr.host", "api.tumblr.com");

    /**
     * NETWORK_ERROR covers every failure: no connection, a failed request, or a picture that could
     * not be decoded.
     */
    public enum TaskStatus {
        COMPLETE,
        NETWORK_ERROR
    }
}
