/*
 * Lists Constants.CATEGORIES with a stock one-line row and sends a screen hit named Categories
 * through the application's shared tracker. On each create it also opens Instructions while the
 * stored flag allows it.
 */
package com.obdalix.wallpapers;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

// The launcher's screen: the categories; a pick opens MainActivity with that category's index.
public class Categories extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Constants.CATEGORIES));

        // The cast holds only while the manifest names Analytics as the application class;
        // otherwise it throws ClassCastException.
        Tracker tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER);
        tracker.setScreenName("Categories");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // The flag defaults to true, so a first run with no stored value shows the instructions.
        if (getSharedPreferences(MainActivity.filename, MODE_PRIVATE).getBoolean(MainActivity.INSTPREF, true)) {
            startActivity(new Intent(this, Instructions.class));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position is the category index MainActivity reads; for example, position 2 is
        // Macro.
        startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.CAT, position));
    }
}
