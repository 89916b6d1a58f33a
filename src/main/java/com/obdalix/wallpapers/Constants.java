/*
 * Holds the category names with a number paired to each, plus several string identifiers used
 * elsewhere in the app.
 */
package com.obdalix.wallpapers;

public class Constants {

    public static final String[] CATEGORIES = new String[]{
            "Food",
            "Landscape",
            "Macro",
            "Technology",
            "People",
            "Urban",
            "Wildlife",
            "Misc"
    };

    /**
     * Read by index alongside CATEGORIES, so entry 4 (10) pairs with People and each other
     * category gets 11; both arrays must keep the same length and order.
     */
    public static final int[] CATEGORY_NUMBERS = new int[]{
            11,
            11,
            11,
            11,
            10,
            11,
            11,
            11
    };

    public static final String PLAY_KEY = "YOUR_PLAY_LICENSE_KEY";
    static final String SKU_PREMIUM = "full";
    public static final String ADMOB_BANNER = "YOUR_ADMOB_BANNER_ID";
    public static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
    public static final String VUNGLE_ID = "YOUR_VUNGLE_APP_ID";
}
