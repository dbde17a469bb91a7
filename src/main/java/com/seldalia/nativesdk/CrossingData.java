/*
 * Value holder for one cross-promotion entry, plus two static settings shared by every entry.
 * Among the instance fields only width and height can change after construction; the rest stay
 * fixed.
 */
package com.seldalia.nativesdk;

/**
 * One cross-promotion entry of the crossing list. Sizes and position are in dp; schema is the
 * jump url and market the package name opened in the store.
 */
public final class CrossingData {
    /**
     * Size multiplier on large screens, shared by all entries.
     */
    public static double padPercent = 1;
    /**
     * Seconds after a close before the promo shows again; 0 means no wait.
     */
    public static int showInterval = 0;

    public final String videoUrl, imageUrl, title, message, schema, market;
    /**
     * Not final, unlike the other instance fields, so an entry's size can be changed in place.
     */
    public int width, height;
    public final int x, y;

    public CrossingData(String videoUrl, String imageUrl, String title, String message, String schema, String market,
                        int width, int height, int x, int y) {
        this.videoUrl = videoUrl;
        this.imageUrl = imageUrl;
        this.title = title;
        this.message = message;
        this.schema = schema;
        this.market = market;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }
}
