/*
 * Backs a grid of thumbnails for one category. The constructor looks up drawables named
 * small_<category>_<index> once, and getView loads each through Picasso as its cell is drawn. A
 * badge view in each cell shows from position 3 onward unless the pro flag is set.
 */
package com.obdalix.wallpapers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private int[] mThumbIds;
    boolean mIsPro;

    public ImageAdapter(Context c, int size, String catName, boolean isPro) {
        mContext = c;
        mThumbIds = new int[size];
        for (int i = 0; i < size; i++) {
            // getIdentifier returns 0 when no drawable has the name; for example, size 11 with
            // catName "Food" looks up small_Food_0 through small_Food_10.
            mThumbIds[i] = c.getResources().getIdentifier("small_" + catName + "_" + i, "drawable", c.getPackageName());
        }
        mIsPro = isPro;
    }

    @Override
    public int getCount() {
        return mThumbIds.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.image_grid, parent, false);
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.imageView);
        ImageView pro = (ImageView) convertView.findViewById(R.id.pro);

        // A zero id means the name lookup found nothing, so loading is skipped for that cell.
        if(mThumbIds[position] != 0) {
            Picasso.with(mContext)
                    .load(mThumbIds[position])
                    .noFade()
                    .resize(300, 533)
                    .centerInside()
                    .into(iv);
        }

        // Both branches set visibility because convertView may be reused from another position;
        // positions 0 to 2 never show the badge, and with mIsPro set no cell does.
        if(!mIsPro && position >= 3){
            pro.setVisibility(View.VISIBLE);
        } else  {
            pro.setVisibility(View.GONE);
        }

        return convertView;
    }
}
