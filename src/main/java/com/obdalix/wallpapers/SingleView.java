/*
 * Shows one bundled wallpaper drawable chosen by intent extras and lets the user save it to
 * external storage, set it as the system wallpaper, share it, or launch another app. onCreate
 * reads a category name, a category index and an image number, builds the resource name as
 * name_number, loads that drawable into the preview with Picasso, and titles the action bar from
 * the category index. All four buttons route through onClick. Saving needs write-storage
 * permission, and when the permission has to be requested, the save resumes in
 * onRequestPermissionsResult. Saving and setting the wallpaper look the resource up by name again,
 * while sharing re-encodes whatever bitmap the preview currently holds.
 */
package com.obdalix.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SingleView extends AppCompatActivity implements View.OnClickListener {
	/**
	 * imageNumber, imgname and catNum come from the "WPname", "catname" and "catnum" extras, and
	 * together they select the drawable and the title.
	 */
	int imageNumber = 0;
	String imgname = "";
	int catNum=0;
	ImageView preview;
	Button save,setHome,share,open;
	int imageResource;
	Tracker tracker;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * resume a pending save.
	 */
	public static final int MY_PERMISSIONS_REQUEST = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleview);
		Bundle extras = getIntent().getExtras();
		// finish() does not stop onCreate, so with no extras the code below still runs with an
		// empty imgname, catNum 0 and imageNumber 0.
		if (extras == null) {
			finish();
		} else {
			imgname = extras.getString("catname");
			catNum=extras.getInt("catnum");
			imageNumber = extras.getInt("WPname");
		}
		// Get tracker.
		tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER);
		// Set screen name.
		tracker.setScreenName("SingleView");
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
		preview = (ImageView) findViewById(R.id.preview);
		save = (Button) findViewById(R.id.save);
		setHome = (Button) findViewById(R.id.setHome);
		share = (Button) findViewById(R.id.shareImg);
		open = (Button) findViewById(R.id.openWhatsapp);
		save.setOnClickListener(this);
		setHome.setOnClickListener(this);
		share.setOnClickListener(this);
		open.setOnClickListener(this);

		// Hides the launch button when the package is absent, so the openWhatsapp case is normally
		// reached only when it is installed.
		if(!isPackageInstalled("com.whatsapp",SingleView.this)){
			open.setVisibility(View.GONE);
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Single")
					.setAction("WhatsAppNotInstalled")
					.setLabel("")
					.setValue(1).build());
		}else{
			open.setVisibility(View.VISIBLE);
		}
		// For example, catname "nature" and WPname 3 give "nature_3". getIdentifier returns 0 when
		// no drawable has that name.
		imageResource = getResources().getIdentifier(imgname + "_" + imageNumber, "drawable",
			getPackageName());
		Picasso.with(SingleView.this).load(imageResource).into(preview);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// catNum indexes Constants.CATEGORIES directly, so it must be within that array's bounds
		// or this throws.
		actionBar.setTitle(Constants.CATEGORIES[catNum]);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// When the permission is missing, this branch only asks for it. The save itself then
			// runs from onRequestPermissionsResult after the user answers.
			if (ContextCompat.checkSelfPermission(SingleView.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SingleView.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST);
			}else {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Single")
						.setAction("saveToGallery")
						.setLabel(imgname + "_" + imageNumber)
						.setValue(1).build());
				String toast = getResources().getString(R.string.saveError);
				// The toast starts as the error text and switches to the success text only when
				// saveImage returns true.
				if (saveImage(imgname + "_" + imageNumber)) {
					toast = getResources().getString(R.string.saveSuccess);
				}
				Toast.makeText(SingleView.this, toast, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.setHome:
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Single")
					.setAction("setHomeScreen")
					.setLabel(imgname + "_" + imageNumber)
					.setValue(1).build());
			String toast_homescreen =getResources().getString(R.string.setHomeError);
			if (setHomescreen(imgname + "_" + imageNumber)) {
				toast_homescreen = getResources().getString(R.string.setHomeSuccess);
			}
			Toast.makeText(SingleView.this, toast_homescreen, Toast.LENGTH_LONG).show();
			break;
		case R.id.shareImg:
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Single")
					.setAction("shareImage")
					.setLabel(imgname + "_" + imageNumber)
					.setValue(1).build());
			// Shares the bitmap the preview already decoded rather than the resource file, so the
			// shared image is a JPEG copy of what is on screen.
			Uri bmpUri = getLocalBitmapUri(preview);
			if (bmpUri != null) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareimgtext) + " " +
						getResources().getString(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent, "Share Image"));
			} else {
				Toast.makeText(SingleView.this,
						getResources().getString(R.string.shareerror),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.openWhatsapp:
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Single")
					.setAction("openWhatsApp")
					.setLabel("")
					.setValue(1).build());
			PackageManager packageManager = getPackageManager();
			try {
				Intent i = packageManager.getLaunchIntentForPackage("com.whatsapp");
				// A null launch intent is turned into NameNotFoundException so that both failure
				// cases reach the single error toast below.
				if (i== null){
					throw new PackageManager.NameNotFoundException();
				}
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(i);
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(SingleView.this,
						getResources().getString(R.string.openerror),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST: {
				// An empty grantResults array, which is what a cancelled request returns, counts
				// as a denial and shows the save-error toast.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Unlike the direct save in onClick, this event is sent with an empty label.
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Single")
							.setAction("saveToGallery")
							.setLabel("")
							.setValue(1).build());
					String toast = getResources().getString(R.string.saveError);
					if (saveImage(imgname + "_" + imageNumber)) {
						toast = getResources().getString(R.string.saveSuccess);
					}
					Toast.makeText(SingleView.this, toast, Toast.LENGTH_LONG).show();
				} else {
					String toast = getResources().getString(R.string.saveError);
					Toast.makeText(SingleView.this, toast, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Copies the raw bytes of the named drawable resource into Wallpapers/<name>.jpg on external
	 * storage and returns false if any step throws. The parameter shadows the imgname field and
	 * already includes the _number suffix.
	 */
	private boolean saveImage(String imgname) {
		File path = new File(Environment.getExternalStorageDirectory(), "Wallpapers");

		if (!path.exists()) {
			try {
				path.mkdirs();
			} catch (Exception e) {
				Log.e("Wallpapers", "dir exception: " + e.toString());
			}
		}

		File imagefile = new File(path, imgname + ".jpg");
		boolean success = true;
		// A resId of 0, meaning the name was not found, makes openRawResource throw. That is
		// caught below and reported as a failure.
		int resId = getResources().getIdentifier(imgname, "drawable",
				getPackageName());
		try {
			FileOutputStream out = new FileOutputStream(imagefile);

			try (InputStream iStream = getApplicationContext().getResources().openRawResource(resId)) {
				byte[] b = new byte[1024];
				int length;
				// The bytes are copied unchanged in 1024-byte chunks, so the file holds the
				// resource's own encoding whatever its extension.
				while ((length = iStream.read(b)) != -1) {
					out.write(b, 0, length);
				}
			}

			catch (Exception e) {
				Log.e("Wallpapers", e.toString());
				success = false;
			} finally {
				out.close();
				scanMedia(imagefile);
			}

		} catch (Exception e) {
			Log.e("Wallpapers", e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Broadcasts a scan request for the file so that gallery apps can list it without waiting for
	 * a full rescan.
	 */
	private void scanMedia(File file) {

		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(scanFileIntent);
	}

	/**
	 * Looks the resource up by name and hands its id to WallpaperManager. Returns false only when
	 * setResource throws IOException.
	 */
	private boolean setHomescreen(String imgname) {
		Context appContext = getApplicationContext();
		WallpaperManager myWallpaperManager = WallpaperManager.getInstance(appContext);
		boolean retval = true;
		try {
			myWallpaperManager.setResource(getResources().getIdentifier(imgname,
					"drawable", getPackageName()));
		} catch (IOException e) {
			Log.e("Wallpapers", e.toString());
			retval = false;
		}
		return retval;
	}

	/**
	 * Returns a file Uri for a JPEG copy of the view's bitmap. Returns null if the view does not
	 * hold a BitmapDrawable or if writing the file fails.
	 */
	public Uri getLocalBitmapUri(ImageView imageView) {
		// Extract Bitmap from ImageView drawable
		Drawable drawable = imageView.getDrawable();
		Bitmap bmp = null;
		if (drawable instanceof BitmapDrawable){
			bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		} else {
			return null;
		}
		// Store image in the external cache directory
		Uri bmpUri = null;
		try {
			// The millisecond timestamp in the name means each share writes a new cache file
			// instead of overwriting an earlier one.
			File file =  new File(getApplicationContext().getExternalCacheDir(), "share_image_" + System.currentTimeMillis() + ".jpg");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// Quality 70 trades some image detail for a smaller file to send.
			bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.close();
			bmpUri = Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmpUri;
	}
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Only whether this call throws matters here. The returned package info is discarded.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The action-bar up arrow enabled in onCreate finishes this activity and returns to
			// the previous screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
