/*
 * Shows one category of wallpapers as a grid and locks every position from the fourth on until the
 * user buys the premium upgrade or watches a full video ad. onCreate reads the cached premium
 * flag, starts billing setup and builds the grid. A tap either opens SingleView, or, when the
 * activity was started by the external set-wallpaper action, copies the chosen drawable to the
 * external cache and returns its file Uri as the activity result. The fields catNumber,
 * currentPos, fromWA and mIsPremium are shared by the click handler and the asynchronous video,
 * purchase and permission callbacks, which read them later to finish the same pick. The premium
 * flag is saved under "isPremium" in the preferences file named by filename.
 */
package com.obdalix.wallpapers;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.obdalix.wallpapers.utils.IabHelper;
import com.obdalix.wallpapers.utils.IabResult;
import com.obdalix.wallpapers.utils.Inventory;
import com.obdalix.wallpapers.utils.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Holds the billing helper, the analytics tracker and the video-ad SDK for its whole lifetime, and
 * routes their callbacks back into the same pick flow the grid click starts.
 */
public class MainActivity extends AppCompatActivity {

    // Debug tag, for logging
    static final String LOG = "Wallpapers";

    /**
     * Intent extra keys for SingleView: EXTRANAME carries the grid position, CATNAME the
     * lower-case drawable prefix and CATNUM the category index.
     */
    static final String EXTRANAME = "WPname";
    static final String CATNAME = "catname";
    static final String CATNUM = "catnum";
    static final String INSTPREF = "showInstructions";
    /**
     * Key of the incoming extra that selects the category index; getInt returns 0 when the key is
     * absent, so the first category is the default.
     */
    static final String CAT = "cat";

    // The helper object, for In App Billing
    IabHelper mHelper;

    // Tracker, for Analytics
    Tracker t;

    /**
     * Category picker, shown only in set-wallpaper mode; in normal mode the category comes only
     * from the launching intent.
     */
    Spinner spinner;

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;

    /**
     * Preferences file that caches the premium flag across launches, so the grid and the banner
     * can be set up before billing answers.
     */
    public static String filename = "MySharedString";
    SharedPreferences someData;
    SharedPreferences.Editor editor;

    GridView gridview;
    /**
     * Grid position of the last tap, kept because the video, purchase and permission callbacks run
     * later and must complete that same pick.
     */
    int currentPos = 0;

    LinearLayout adLayout;
    /**
     * Lower-case category names, index-aligned with Constants.CATEGORIES and used as drawable name
     * prefixes; a category named "Sea" with position 4 maps to drawable sea_4.
     */
    String[] imgNames = new String[Constants.CATEGORIES.length];

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Developer payload sent with purchases
    String payload = "";

    /**
     * Index into Constants.CATEGORIES, CATEGORY_NUMBERS and imgNames; it must stay below
     * CATEGORIES.length or those lookups throw.
     */
    int catNumber = 0;

    // Permissions variables
    public static final int MY_PERMISSIONS_REQUEST = 0;

    // Vungle
    final VunglePub vunglePub = VunglePub.getInstance();

    /**
     * Set in onCreate from the launching intent's action; when true, a pick is returned to the
     * caller as a file instead of opening the viewer.
     */
    boolean fromWA = false;

    /**
     * Order matters here: the cached premium flag must be read before the first ImageAdapter is
     * built, and catNumber and fromWA must be set before the grid, spinner and title use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        someData = getSharedPreferences(filename, 0);
        mIsPremium = someData.getBoolean("isPremium",false);

        // The listener is registered at start-up because its onVideoView callback is what unlocks
        // a pick after an ad.
        vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
        vunglePub.setEventListeners(vungleListener);

        for (int i = 0; i < Constants.CATEGORIES.length; i++) {
            imgNames[i] = Constants.CATEGORIES[i].toLowerCase();
        }

        // A plain launch with a null action leaves fromWA false.
        if(getIntent().getAction() != null){

            if(getIntent().getAction().equals("com.whatsapp.intent.action.SET_WALLPAPER")) {
                fromWA = true;
            } else fromWA = false;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            catNumber = extras.getInt(CAT);
        }

        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Debug logging off
        mHelper.enableDebugLogging(false);

        // Setup runs asynchronously, and the inventory is queried only on success; its listener
        // may later upgrade mIsPremium and rebuild the grid. On failure the cached flag from
        // preferences stays in force.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess())
                    Log.d(LOG, "Problem setting up in-app billing: " + result);
                else
                    mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        gridview = (GridView) findViewById(R.id.gridview);
        // The adapter gets the category's CATEGORY_NUMBERS entry, its drawable prefix and the
        // premium flag, so it is rebuilt whenever any of these changes.
        gridview.setAdapter(new ImageAdapter(this, Constants.CATEGORY_NUMBERS[catNumber], imgNames[catNumber], mIsPremium));

        // CATEGORIES SPINNER
        spinner = (Spinner) findViewById(R.id.spinner);

        // The spinner is shown only in set-wallpaper mode; otherwise it is hidden and the category
        // stays fixed by the intent.
        if (!fromWA) {
            spinner.setVisibility(View.GONE);
        } else {

            spinner.setVisibility(View.VISIBLE);

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<String> ada;

                ada = new ArrayAdapter<>(this, R.layout.spinner_layout, Constants.CATEGORIES);

            // Apply the adapter to the spinner
            spinner.setAdapter(ada);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    // Updating catNumber here matters beyond the grid: later picks and every
                    // deferred callback read it to build the drawable name.
                    catNumber = position;

                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setTitle(Constants.CATEGORIES[catNumber]);
                    gridview.setAdapter(new ImageAdapter(MainActivity.this, Constants.CATEGORY_NUMBERS[catNumber], imgNames[catNumber], mIsPremium));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
        }

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                currentPos = position;

                // Positions 0 to 2 are free. For a non-premium user, a tap on position 3 or
                // higher, for example 5, opens the unlock dialog instead, and the stored
                // currentPos lets a later unlock complete this pick.
                if (!mIsPremium && (position >= 3)) {
                    showAlert(1);
                } else {

                    if (fromWA){

                        // Writing to external storage needs the runtime permission. When it is
                        // missing, the pick resumes in onRequestPermissionsResult, which uses
                        // currentPos and catNumber.
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST);

                            // MY_PERMISSIONS_REQUEST is an
                            // app-defined int constant. The callback method gets the
                            // result of the request.
                        } else {

                            // The drawable name is prefix_position; prefix sea with position 1
                            // gives sea_1.
                            setWP(imgNames[catNumber] + "_" + position);
                        }


                    } else {

                        // Normal mode opens SingleView with the position, the drawable prefix and
                        // the category index.
                        Intent singleWallpaper = new Intent(MainActivity.this, SingleView.class);
                        singleWallpaper.putExtra(EXTRANAME, position);
                        singleWallpaper.putExtra(CATNAME, imgNames[catNumber]);
                        singleWallpaper.putExtra(CATNUM, catNumber);
                        startActivity(singleWallpaper);
                    }
                }
            }
        });

        // show the category as title
        ActionBar actionBar = getSupportActionBar();
        // The title starts from the intent's category; in set-wallpaper mode the spinner listener
        // replaces it on each selection.
        actionBar.setTitle(Constants.CATEGORIES[catNumber]);

        // configure the action bar
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The screen name keeps the two launch modes apart in analytics.
        String screen = "MainActivityNative";

        if (fromWA){
            screen = "MainActivityWhatsApp";
        }

        // Requires the application class to be Analytics, since the cast throws otherwise.
        Analytics application = (Analytics) getApplication();
        t = application.getTracker(Analytics.TrackerName.APP_TRACKER);

        t.setScreenName(screen);
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    private void setWP(String pic) {

        Intent share = new Intent();

        File fileWithinMyDir = copyFileToStorageMemory(pic);

        // The Uri points at the copy in the external cache, not at the packaged drawable.
        Uri fileUri = Uri.fromFile(fileWithinMyDir);
        share.setType("image/*");

        share.setData(fileUri);

        MainActivity.this.setResult(RESULT_OK, share);

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Single")
                .setAction("setWallpaperViaWhatsapp")
                .setLabel(pic)
                .setValue(1)
                .build());

        finish();

    }

    /**
     * Copies the drawable named sourceFileName into the app's external cache as sourceFileName.jpg
     * and returns that file. Failures are only logged, and the File object is returned either way.
     * If the output cannot be opened, nothing is written; if no drawable matches, getIdentifier
     * yields 0, openRawResource throws, and the file is left empty.
     */
    private File copyFileToStorageMemory(String sourceFileName) {

        File file = new File(getApplicationContext().getExternalCacheDir(), sourceFileName+".jpg");
        final int resId = getResources().getIdentifier(sourceFileName, "drawable", getPackageName());

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
        } catch (Exception e) {
            Log.e(LOG, e.toString());
            return file;
        }

        // Try-with-resources closes the input. The output was opened outside this block, so it is
        // closed in finally.
        try (InputStream inputStream = getApplicationContext().getResources().openRawResource(resId)) {

            // Copies in 1 KB chunks and writes only the n bytes each read returned; a 2500-byte
            // image takes reads of 1024, 1024 and 452.
            int chunkSize = 1024;
            byte[] buffer = new byte[chunkSize];
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }

        } catch (Exception e) {
            Log.e(LOG, e.toString());
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                Log.e(LOG, e.toString());
            }

        }

        return file;
    }

    /**
     * Any type other than 1, 2 or 3 shows nothing. Every dialog is non-cancelable, so only its
     * buttons close it.
     */
    private void showAlert(int type) {

        // Type 1, buy
        // Type 2, no video
        // Type 3, not finished

        if (type == 1) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.buyalerttitle));
            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.buyalerttext))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.buyalertpro), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Starts billing for the "full" item. The outcome comes back through
                            // onActivityResult with RC_REQUEST and ends in
                            // mPurchaseFinishedListener.
                            mHelper.launchPurchaseFlow(MainActivity.this, "full", RC_REQUEST,
                                    mPurchaseFinishedListener, payload);
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.buyalertvideo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A finished video unlocks only the pick stored in currentPos, through
                            // vungleListener.
                            playVideo();
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.buyalertcancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        } else if (type == 2) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.novidtitle));
            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.novidtext))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.novidok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        } else if (type == 3) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.notfinishedtitle));
            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.notfinishedtext))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.notfinishedok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    private void playVideo() {
        // Play the video ad if one is ready

        if (vunglePub.isAdPlayable()) {
            vunglePub.playAd();
        } else {
            // Show message.
            showAlert(2);
        }
    }

    // Implement EventListener Interface
    private final EventListener vungleListener = new EventListener() {

        // Only a completed view unlocks. It then finishes the pending pick at currentPos in
        // catNumber exactly as a tap on a free position would, but leaves mIsPremium unchanged, so
        // the next locked tap asks again.
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

            if (isCompletedView) {
                // The user watched the whole ad
                if (fromWA){

                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST);

                        // MY_PERMISSIONS_REQUEST is an
                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    } else {

                        setWP(imgNames[catNumber] + "_" + currentPos);
                    }


                } else {

                    Intent singleWallpaper = new Intent(MainActivity.this, SingleView.class);
                    singleWallpaper.putExtra(EXTRANAME, currentPos);
                    singleWallpaper.putExtra(CATNAME, imgNames[catNumber]);
                    singleWallpaper.putExtra(CATNUM, catNumber);
                    startActivity(singleWallpaper);
                }
            } else {
                // Warn that the video was not finished
                showAlert(3);
            }
        }

        // The remaining callbacks are required by the interface and do nothing.
        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
        }

        @Override
        public void onAdStart() {
        }

        @Override
        public void onAdUnavailable(String reason) {
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
        }
    };

    /**
     * The ad SDK is paused and resumed together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        vunglePub.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vunglePub.onResume();

        // Re-read on every resume, so a flag written since the last resume decides whether a
        // banner is shown.
        someData = getSharedPreferences(filename, 0);
        mIsPremium = someData.getBoolean("isPremium",false);

        adLayout = (LinearLayout) findViewById(R.id.adlayout_main);

        // Create an ad.
        AdView mAdView = new AdView(this);
        // A fresh banner is built on each resume and replaces the previous one in the layout.
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        mAdView.setAdSize(AdSize.SMART_BANNER);

        // Create an ad request.
        if (!mIsPremium) {

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);

            // Replaces and destroys the banner of an earlier resume, so only one shows.
            if (adLayout.getChildCount() > 0) {
                ((AdView) adLayout.getChildAt(0)).destroy();
            }
            adLayout.removeAllViews();
            adLayout.addView(mAdView);

        } else {
            // Premium users get no banner; the layout is hidden rather than emptied.
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            // The action-bar Up button simply finishes this activity.
            case android.R.id.home:
                // go back
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first chance to consume a result; results it does not handle
        // go to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Premium means a "full" purchase exists and passes verifyDeveloperPayload.
            Purchase gasPurchase = inventory.getPurchase("full");
            mIsPremium = (gasPurchase != null && verifyDeveloperPayload(gasPurchase));

            Log.d(LOG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            // An upgrade hides the banner and rebuilds the grid so the locked positions open; a
            // non-premium result leaves the current UI as it is.
            if (mIsPremium) {

                adLayout.setVisibility(View.GONE);

                GridView gridview = (GridView) findViewById(R.id.gridview);
                gridview.setAdapter(new ImageAdapter(MainActivity.this, Constants.CATEGORY_NUMBERS[catNumber], imgNames[catNumber], mIsPremium));

            }

            // The result is saved either way, so a purchase no longer owned also clears the cached
            // flag for the next launch.
            someData = getSharedPreferences(filename, 0);
            editor = someData.edit();
            editor.putBoolean("isPremium", mIsPremium);
            editor.commit();

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A failed or unverified purchase returns early and leaves state, preferences and
            // analytics untouched.
            if (result.isFailure()) {
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            // The label stays "error" when the SKU is not "full", and mIsPremium then keeps its
            // earlier value.
            String pro = "error";

            if (purchase.getSku().equals("full")) {
                mIsPremium = true;
                pro = "pro";
            }

            if (mIsPremium) {

                adLayout.setVisibility(View.GONE);

                GridView gridview = (GridView) findViewById(R.id.gridview);
                gridview.setAdapter(new ImageAdapter(MainActivity.this, Constants.CATEGORY_NUMBERS[catNumber], imgNames[catNumber], mIsPremium));

                // Completes the pick that opened the purchase dialog, using the stored currentPos
                // and catNumber.
                if (fromWA){

                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST);

                        // MY_PERMISSIONS_REQUEST is an
                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    } else {

                        setWP(imgNames[catNumber] + "_" + currentPos);
                    }


                } else {

                    Intent singleWallpaper = new Intent(MainActivity.this, SingleView.class);
                    singleWallpaper.putExtra(EXTRANAME, currentPos);
                    singleWallpaper.putExtra(CATNAME, imgNames[catNumber]);
                    singleWallpaper.putExtra(CATNUM, catNumber);
                    startActivity(singleWallpaper);
                }

            }

            // Sent for every successful purchase, with the label "pro" or "error".
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("bought")
                    .setLabel(pro)
                    .setValue(1)
                    .build());

            someData = getSharedPreferences(filename, 0);
            editor = someData.edit();
            editor.putBoolean("isPremium", mIsPremium);
            editor.commit();

        }
    };


    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    /**
     * Resumes a pick that was waiting for storage permission. If granted, it returns the image at
     * currentPos in catNumber; if denied or cancelled, it shows a toast and the activity stays
     * open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setWP(imgNames[catNumber] + "_" + currentPos);

                } else {

                    String setWPerror = getResources().getString(R.string.setWpError);
                    Toast.makeText(this, setWPerror, Toast.LENGTH_LONG).show();

                    // permission denied!

                }

                return;
            }
        }
    }

}
