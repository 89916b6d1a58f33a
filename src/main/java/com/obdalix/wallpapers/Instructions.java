/*
 * Shows an instructions screen whose checkbox toggles the stored showInstructions flag, which
 * defaults to true, in private shared preferences. The box starts checked when the flag is false,
 * and each change writes the inverted value back at once. Creating the screen also reports a view
 * to the application's analytics tracker, and the button closes the screen.
 */
package com.obdalix.wallpapers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Instructions extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    Button ok;
    CheckBox box;
    TextView text5;
    /**
     * Preferences file name; it is public and static, so it is reachable without an instance.
     */
    public static String filename = "MySharedString";
    SharedPreferences someData;
    SharedPreferences.Editor editor;
    Boolean showInst;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);
        someData = getSharedPreferences(filename, MODE_PRIVATE);
        editor = someData.edit();
        
        ok = (Button) findViewById(R.id.instBtn);
        ok.setOnClickListener(this);
        box = (CheckBox) findViewById(R.id.instCheck);
        box.setOnCheckedChangeListener(this);
        text5 = (TextView) findViewById(R.id.p5);
        text5.setText(getResources().getString(R.string.p5)+" "+getString(R.string.app_name));
        showInst = someData.getBoolean("showInstructions", true);
        
        // This runs after the listener is attached, so if it changes the box it fires
        // onCheckedChanged, which saves the same value again.
        box.setChecked(!showInst);

        // The cast requires the application class to be Analytics; otherwise it throws
        // ClassCastException.
        Analytics app = (Analytics) getApplication();
        tracker = app.getTracker(Analytics.TrackerName.APP_TRACKER);
        tracker.setScreenName("Instructions");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.instBtn:
    		finish();
    		break;
    	default:
    		break;
    	}

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.instCheck) {
        	// The value is inverted, so ticking the box stores showInstructions=false; commit
        	// writes it synchronously.
        	showInst = !isChecked;
        	editor.putBoolean("showInstructions", showInst);
        	editor.commit();
        }    	
    }

}
