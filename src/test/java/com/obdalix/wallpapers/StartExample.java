/*
 * Finds the launcher activity through the package manager's launch intent, so it follows the
 * manifest, builds it with Robolectric and prints its categories. It then builds MainActivity in
 * picker mode and prints the spinner and grid adapters the same way.
 */
package com.obdalix.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (not a test): does the phone's part under Robolectric and prints what the
 * first screens show. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    static void print(Activity screen, String what, Adapter items) {
        StringBuilder out = new StringBuilder(screen.getClass().getSimpleName() + " \"" + screen.getActionBar().getTitle() + "\" " + what + ":");
        for (int i = 0; i < items.getCount(); i++) {
            // Entries whose getItem is null print as their index, so an adapter without item
            // objects still shows one token per cell.
            out.append(' ').append(items.getItem(i) != null ? items.getItem(i) : i);
        }
        System.out.println(out);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Becomes the Categories cast below, which throws ClassCastException if the manifest's
        // launcher is another activity.
        Class<? extends Activity> first = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Categories categories = (Categories) Robolectric.buildActivity(first, launcher).setup().get();
        print(categories, "categories", categories.getListAdapter());

        MainActivity picker = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.whatsapp.intent.action.SET_WALLPAPER")).setup().get();
        print(picker, "spinner", ((Spinner) picker.findViewById(R.id.spinner)).getAdapter());
        print(picker, "grid cells", ((GridView) picker.findViewById(R.id.gridview)).getAdapter());
    }
}
