/*
 * Opens SingleView with the three extras MainActivity sends: category name, category number and
 * position. It checks what the buttons do: saving behind the storage permission, setting the home
 * wallpaper, sharing once the preview has loaded, and launching another app only when it is
 * installed. The expected image is the drawable named category_position, for example urban_7.
 * assertHoldsDrawable compares a file with that drawable byte for byte, and MainActivityTest
 * reuses these helpers.
 */
package com.obdalix.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SingleViewTest {

    static SingleView open(String catName, int catNum, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleView.class)
                .putExtra(MainActivity.CATNAME, catName).putExtra(MainActivity.CATNUM, catNum)
                .putExtra(MainActivity.EXTRANAME, position);
        return Robolectric.buildActivity(SingleView.class, intent).setup().get();
    }

    static int drawable(String name) {
        // getIdentifier returns 0 when no drawable has that name, and openRawResource then throws.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "com.obdalix.wallpapers");
    }

    static void assertHoldsDrawable(String name, File file) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(drawable(name))) {
            // Compares the whole stream with the file, so a re-encoded or truncated copy fails.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    static void assertToast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheChosenWallpaperUnderItsCategory() throws Exception {
        SingleView single = open("urban", 5, 7);
        // The lowercase category name shows capitalised as the title.
        assertEquals("Urban", single.getActionBar().getTitle());
        assertEquals(drawable("urban_7"), single.imageResource);
        ImageView preview = single.findViewById(R.id.preview);
        // The preview fills in asynchronously, so the test polls until it has a drawable.
        MainActivityTest.idleUntil(() -> preview.getDrawable() != null);
    }

    @Test
    public void saveWritesTheImageAndAsksForStorageFirst() throws Exception {
        SingleView single = open("food", 0, 1);
        single.findViewById(R.id.save).performClick();
        // Without the permission, the first click only requests it.
        assertNotNull(shadowOf(single).getLastRequestedPermission());
        single.onRequestPermissionsResult(SingleView.MY_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reports saveError.
        assertToast(R.string.saveError);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        single.findViewById(R.id.save).performClick();
        // With the permission, the image is written to Wallpapers/food_1.jpg under external
        // storage. A media scan broadcast for that file's URI and a saveSuccess toast follow.
        File saved = new File(Environment.getExternalStorageDirectory(), "Wallpapers/food_1.jpg");
        assertHoldsDrawable("food_1", saved);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertToast(R.string.saveSuccess);
    }

    @Test
    public void setHomeScreenSetsTheWallpaper() {
        open("misc", 7, 0).findViewById(R.id.setHome).performClick();
        // The shadow records resource wallpapers, so this checks that misc_0 was set by its
        // resource id.
        assertTrue(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).hasResourceWallpaper(drawable("misc_0")));
        assertToast(R.string.setHomeSuccess);
    }

    @Test
    public void shareSendsTheShownBitmapOnceLoaded() throws Exception {
        SingleView single = open("macro", 2, 0);
        single.findViewById(R.id.shareImg).performClick();
        // Sharing before the preview has a drawable gives the shareerror toast.
        assertToast(R.string.shareerror);

        ImageView preview = single.findViewById(R.id.preview);
        MainActivityTest.idleUntil(() -> preview.getDrawable() != null);
        single.findViewById(R.id.shareImg).performClick();
        Intent chooser = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(jpeg.length() > 0);
    }

    @Test
    public void openWhatsAppShowsOnlyWhenInstalledAndLaunchesIt() {
        // With the package not installed, the button is hidden.
        assertEquals(View.GONE, open("food", 0, 0).findViewById(R.id.openWhatsapp).getVisibility());

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        pm.installPackage(whatsApp);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.whatsapp";
        launcher.activityInfo.name = "com.whatsapp.Main";
        // The launcher entry lets a launch intent for the package resolve to an activity.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), launcher);

        SingleView single = open("food", 0, 0);
        View button = single.findViewById(R.id.openWhatsapp);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click starts an activity in that package.
        assertEquals("com.whatsapp", shadowOf(single).getNextStartedActivity().getComponent().getPackageName());
    }
}
