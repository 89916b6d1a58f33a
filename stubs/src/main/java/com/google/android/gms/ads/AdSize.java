// Stand-in for AdMob's AdSize (not served here): the banner's height.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Fixed at 50dp; AdMob's smart banner height varies with screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
