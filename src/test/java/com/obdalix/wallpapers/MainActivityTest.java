/*
 * Drives MainActivity under Robolectric in its two modes. In browse mode a category comes in as
 * CAT, free users see a banner, and locked cells open a buy alert. In picker mode, started by an
 * external set-wallpaper action, the chosen image is returned as a file. Billing runs against
 * StandInStore, which registerStore binds in place of the store's service; tests that skip it see
 * no store. The inventory query runs on a worker thread and posts back, so tests wait with
 * idleUntil or awaitInventory before checking premium state.
 */
package com.obdalix.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import com.android.vending.billing.StandInStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times. Each round advances the main looper's clock by 100 ms and sleeps
        // 20 ms of real time so the worker thread can post; the assert fails if the condition is
        // still false after the last round.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Browse mode: the category index goes in CAT, as Categories sends it.
     */
    static MainActivity browse(int cat) {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.CAT, cat));
    }

    /**
     * Both registrations are needed. The resolve info makes IabHelper's queryIntentServices check
     * non-empty, and the bind mapping hands the StandInStore binder to onServiceConnected. Without
     * the first, setup reports billing unavailable and never binds.
     */
    static StandInStore registerStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        StandInStore store = new StandInStore(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
        return store;
    }

    static boolean storedPremium() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.filename, 0).getBoolean("isPremium", false);
    }

    static void awaitInventory() throws InterruptedException {
        // Waits for the key to exist, whether true or false, so it also returns when nothing is
        // owned.
        idleUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.filename, 0).contains("isPremium"));
    }

    static boolean badgeShown(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridview);
        // Builds a fresh cell from the adapter instead of reading a laid-out child, so no layout
        // pass is needed.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.pro).getVisibility() == View.VISIBLE;
    }

    static void assertFree(MainActivity main) {
        View ads = main.findViewById(R.id.adlayout_main);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // Expects exactly one child in the ad layout, a free cell 2 with no badge and a locked
        // cell 3 with a badge.
        assertEquals(1, ((android.view.ViewGroup) ads).getChildCount());
        assertFalse(badgeShown(main, 2));
        assertTrue(badgeShown(main, 3));
        assertFalse(storedPremium());
    }

    static void assertPremium(MainActivity main) {
        assertEquals(View.GONE, main.findViewById(R.id.adlayout_main).getVisibility());
        assertFalse(badgeShown(main, 3));
        assertTrue(storedPremium());
    }

    static void assertOpened(Activity from, String catName, int catNum, int position) {
        // Takes the next started intent; the -1 defaults make a missing extra fail the equality
        // checks.
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(SingleView.class.getName(), opened.getComponent().getClassName());
        assertEquals(catName, opened.getStringExtra(MainActivity.CATNAME));
        assertEquals(catNum, opened.getIntExtra(MainActivity.CATNUM, -1));
        assertEquals(position, opened.getIntExtra(MainActivity.EXTRANAME, -1));
    }

    static AlertDialog tapLocked(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridview);
        grid.performItemClick(null, position, 0);
        // Clicking a locked cell must show an alert; null here means the tap opened no dialog.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        return alert;
    }

    static void choose(MainActivity main, int position, int button) {
        tapLocked(main, position).getButton(button).performClick();
        // Drains whatever the button click posted to the main looper before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsingShowsTheCategoryWithBadgesAndBannerForFreeUsers() {
        // Runs through pause, stop, restart and resume, so the checks apply after coming back; the
        // spinner belongs to picker mode only.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.CAT, 4))
                .setup().pause().stop().restart().start().resume().get();
        assertEquals("People", main.getActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.spinner).getVisibility());
        assertEquals(Constants.CATEGORY_NUMBERS[4], ((GridView) main.findViewById(R.id.gridview)).getCount());
        assertFree(main);
    }

    @Test
    public void freeWallpaperOpensInSingleView() {
        MainActivity main = browse(1);
        ((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 2, 0);
        assertOpened(main, "landscape", 1, 2);
    }

    @Test
    public void lockedWallpaperShowsTheBuyAlert() {
        AlertDialog alert = tapLocked(browse(0), 3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buyalertpro), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buyalertvideo), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buyalertcancel), alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void watchedVideoOpensTheLockedWallpaper() {
        MainActivity main = browse(6);
        // The positive button is the video option; it opens locked cell 5 of category 6 without
        // any purchase.
        choose(main, 5, AlertDialog.BUTTON_POSITIVE);
        assertOpened(main, "wildlife", 6, 5);
    }

    @Test
    public void withoutAStoreOrWithNothingBoughtTheUserStaysFree() throws Exception {
        MainActivity noStore = browse(0);
        assertFree(noStore);
        choose(noStore, 3, AlertDialog.BUTTON_NEGATIVE);
        // With no store service, the pro button starts no intent sender.
        assertNull(shadowOf(noStore).getLastIntentSenderRequest());

        // A store that owns nothing still leaves the user free once the inventory has arrived.
        registerStore();
        MainActivity unpaid = browse(0);
        awaitInventory();
        assertFree(unpaid);
    }

    @Test
    public void ownedFullMakesTheUserPremiumAtStart() throws Exception {
        // Owning the full SKU makes the startup inventory mark the user premium.
        registerStore().own("full");
        MainActivity main = browse(0);
        idleUntil(MainActivityTest::storedPremium);
        assertPremium(main);
    }

    @Test
    public void buyingProMakesTheUserPremiumAndOpensTheWallpaper() throws Exception {
        registerStore();
        MainActivity main = browse(2);
        awaitInventory();
        choose(main, 4, AlertDialog.BUTTON_NEGATIVE);
        // The buy screen is started for RC_REQUEST, which IabHelper later matches in
        // handleActivityResult.
        assertEquals(MainActivity.RC_REQUEST, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertEquals(StandInStore.PURCHASE_SCREEN, shadowOf(main).getNextStartedActivity().getAction());

        // A cancel with no data is reported as user cancelled, so nothing changes and no wallpaper
        // opens.
        main.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertFree(main);
        assertNull(shadowOf(main).getNextStartedActivity());

        choose(main, 4, AlertDialog.BUTTON_NEGATIVE);
        // Discards the second purchase screen, so the next started activity checked is the
        // wallpaper.
        shadowOf(main).getNextStartedActivity();
        // RESPONSE_CODE 0 with productId full parses into a Purchase, which makes the user premium
        // and opens the cell that was tapped.
        main.onActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"full\",\"developerPayload\":\"\"}"));
        assertPremium(main);
        assertOpened(main, "macro", 2, 4);
    }

    static MainActivity fromWhatsApp() {
        // Starts MainActivity with only the external set-wallpaper action and no CAT extra, which
        // is picker mode.
        return start(new Intent("com.whatsapp.intent.action.SET_WALLPAPER"));
    }

    static void assertReturned(MainActivity main, String name) throws Exception {
        // Picker mode must end with RESULT_OK and a file URI named after the drawable that holds
        // its exact bytes, with the activity finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        File file = new File(shadowOf(main).getResultIntent().getData().getPath());
        assertEquals(name + ".jpg", file.getName());
        SingleViewTest.assertHoldsDrawable(name, file);
        assertTrue(main.isFinishing());
    }

    @Test
    public void whatsAppPickerChangesCategoryAndReturnsTheImage() throws Exception {
        MainActivity main = fromWhatsApp();
        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(Constants.CATEGORIES.length, spinner.getAdapter().getCount());
        // Choosing index 4 switches the title and grid to People without restarting the activity.
        spinner.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("People", main.getActionBar().getTitle());
        assertEquals(Constants.CATEGORY_NUMBERS[4], ((GridView) main.findViewById(R.id.gridview)).getCount());

        // Granted before the tap, so the image is returned without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 1, 0);
        assertReturned(main, "people_1");
    }

    @Test
    public void whatsAppPickerAsksForStorage() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity denied = fromWhatsApp();
        ((GridView) denied.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // Without the permission, the tap asks for write storage only.
        assertArrayEquals(storage, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        // A denial shows setWpError and keeps the picker open.
        denied.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.setWpError), ShadowToast.getTextOfLatestToast());
        assertFalse(denied.isFinishing());

        MainActivity granted = fromWhatsApp();
        ((GridView) granted.findViewById(R.id.gridview)).performItemClick(null, 2, 0);
        // Granting through the callback completes the pending pick, so cell 2 of the category
        // first shown returns food_2.
        granted.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertReturned(granted, "food_2");
    }
}
