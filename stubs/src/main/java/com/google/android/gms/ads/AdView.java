// Stand-in for AdMob's AdView (not served here): a banner as tall as a real one (50dp) that,
// once an ad is loaded, shows a plain placeholder with the word "Ad" and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    // Nothing is fetched, so the ad unit is not used.
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Takes a request without size or unit set, where AdMob throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        invalidate();
    }

    // Drops the loaded ad, so nothing is drawn any more.
    public void destroy() {
        request = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (adSize.heightDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (request == null) {
            return;
        }
        canvas.drawColor(Color.DKGRAY);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
