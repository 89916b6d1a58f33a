// Stand-in for the Android support library's AppCompatActivity (not served here): a framework
// Activity whose support action bar hands on to the framework's.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // A new wrapper each call; AppCompat hands back the same one.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
