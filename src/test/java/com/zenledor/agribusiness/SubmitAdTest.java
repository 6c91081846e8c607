package com.zenledor.agribusiness;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import app.AppConfig;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import media.ImageStoreProvider;
import model.Ads;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Submitting an ad from the drawer's form, with photos from Main_Picker and a point from LocationActivity. */
@RunWith(RobolectricTestRunner.class)
public class SubmitAdTest {
    /**
     * Folder that ImageStoreProvider serves as the device gallery; setUp empties and refills it
     * before every test.
     */
    private final File dir = new File("target/image-store");
    /**
     * Controllers of the activities a test opened; open puts each at the front, so tearDown ends
     * the newest first.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // These settings are static and outlive a test, so a point, filter or guest flag left by
        // an earlier test would change what the form checks.
        AppConfig.lat = AppConfig.lng = AppConfig.CategoryId = AppConfig.Sub_CategoryId = "";
        AppConfig.isFiltering = AppConfig.guest = false;
        // The picker's picks are static too and would otherwise carry over between tests.
        Main_Picker.mChecked.clear();
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        String[] pngs = {"browse_ad", "chats_icon", "hide_pass", "ic_back", "ic_camera", "ic_cancel", "ic_image", "ic_mic", "ic_send"};
        for (int i = 1; i <= 9; i++) { // a9 is the newest: grid position p shows a(10 - p)
            File f = new File(dir, "a" + i + ".png");
            Files.copy(new File("src/main/res/drawable/" + pngs[i - 1] + ".png").toPath(), f.toPath());
            // Timestamps 10 s apart give a strict order, a1 oldest and a9 newest, which is the
            // grid order noted above.
            f.setLastModified(1_600_000_000_000L + i * 10_000L);
        }
        ImageStoreProvider.folder = dir;
        // Registering under MediaStore's authority sends the app's media queries and camera output
        // URIs to this provider.
        Robolectric.setupContentProvider(ImageStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Ends the lifecycle of every opened activity, in list order.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume and makes the activity visible; idling the looper
        // then runs posted work, such as fragment commits, before the test reads views.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private MainActivity form() throws Exception {
        // Each form starts with a newly made user signed in, and the wait below ends once the
        // category spinner holds six entries.
        TestSupport.signIn(TestSupport.newUser());
        MainActivity a = open(MainActivity.class, null);
        drawer(a, 1);
        TestSupport.idleUntil(() -> ((Spinner) a.findViewById(R.id.spCategory)).getCount() == 6);
        return a;
    }

    /**
     * Clicks a drawer row with no row view, passing the position as the id too, then idles so the
     * screen it shows is in place.
     */
    private static void drawer(MainActivity a, int position) {
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adapter views create children only during layout, so the view is measured exactly at 480 by
     * 2000 px and laid out first; children are indexed from the first visible position, so
     * position p is child p minus it.
     */
    private static View cell(AdapterView<?> g, int p) {
        g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 480, 2000);
        return g.getChildAt(p - g.getFirstVisiblePosition());
    }

    /**
     * Ticks each given gallery position; position 0 is the camera cell, so 1 shows a9 and 3 shows
     * a7.
     */
    private static void check(Activity p, int... positions) {
        for (int pos : positions) cell((GridView) p.findViewById(R.id.gallery_grid), pos).findViewById(R.id.gallery_check).performClick();
    }

    private static String counter(Activity p) {
        return ((TextView) p.findViewById(R.id.tvl)).getText().toString();
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Starts the map, taps its top-left corner, Done; returns the point sent back to the caller. */
    private double[] pickPoint(Activity caller, Runnable start) {
        start.run();
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        LocationActivity map = open(LocationActivity.class, started.intent);
        // The map must open with its marker on the latitude it was sent; 9 is only a fallback for
        // a missing extra.
        assertEquals(started.intent.getDoubleExtra("lats", 9), map.marker.getPosition().latitude, 0);
        View view = map.mapFragment.getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at (0, 0) with the same time make a tap on the map view's top-left
        // corner.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        map.findViewById(R.id.but_map_done).performClick();
        Intent result = shadowOf(map).getResultIntent();
        // deg is the degrees per pixel the check assumes, 360/262144, about 0.00137. The corner
        // lies half the height north and half the width west of the start: for a 600 px high view
        // that is 300 * 0.00137, about 0.41 degrees north. The halves use int division, so an odd
        // size rounds down.
        double deg = 360.0 / (256 * 1024), lat0 = started.intent.getDoubleExtra("lats", 9), lng0 = started.intent.getDoubleExtra("long", 9);
        assertEquals(lat0 + view.getHeight() / 2 * deg, result.getDoubleExtra("lats", 0), 1e-9);
        assertEquals(lng0 - view.getWidth() / 2 * deg, result.getDoubleExtra("long", 0), 1e-9);
        // Hands the map's code and intent to the caller, as the system would once the map
        // finishes.
        shadowOf(caller).receiveResult(started.intent, shadowOf(map).getResultCode(), result);
        return new double[]{result.getDoubleExtra("lats", 0), result.getDoubleExtra("long", 0)};
    }

    @Test
    public void adWithTwoPhotosAndAPointIsSubmittedAndFoundByBrowsing() throws Exception {
        MainActivity a = form();
        // nanoTime makes the title unique, so the first ad in the browse list is the one made
        // here.
        String title = "Tractor " + System.nanoTime();
        set(a, R.id.etTitle, title);
        ((Spinner) a.findViewById(R.id.spCategory)).setSelection(3);
        Spinner sub = a.findViewById(R.id.spSubCategory);
        // Subcategories follow the category choice, so the test waits until three are listed
        // before picking one.
        TestSupport.idleUntil(() -> sub.getCount() == 3);
        sub.setSelection(1);
        set(a, R.id.etMinPrice, "100");
        set(a, R.id.etMaxPrice, "250");
        set(a, R.id.etLocation, "Lahore");

        a.findViewById(R.id.btnPhotos).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Main_Picker picker = open(Main_Picker.class, started.intent);
        check(picker, 1, 3);
        // tvl2 finishes the picker with its picks as the result.
        picker.findViewById(R.id.tvl2).performClick();
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("2 photos picked", ((TextView) a.findViewById(R.id.tvPhotos)).getText().toString());
        a.findViewById(R.id.btnPhotos).performClick();
        // Reopening the picker passes back the picks it returned, so they show as ticked again.
        assertEquals(Arrays.asList(1, 3), shadowOf(a).getNextStartedActivityForResult().intent.getIntegerArrayListExtra("checked_paths"));
        double[] point = pickPoint(a, () -> a.findViewById(R.id.btnMap).performClick());

        a.findViewById(R.id.btnSubmit).performClick();
        // Submitting ends on the browse list; the wait holds until that list exists and has rows.
        TestSupport.idleUntil(() -> a.findViewById(R.id.lv_all_browse_add) != null && ((ListView) a.findViewById(R.id.lv_all_browse_add)).getCount() > 0);
        ListView list = a.findViewById(R.id.lv_all_browse_add);
        assertEquals("Ad submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(title, ((Ads) list.getItemAtPosition(0)).getTitle());
        cell(list, 0).performClick();
        // The detail is ready once both uploaded photos are in llImages.
        TestSupport.idleUntil(() -> a.findViewById(R.id.llImages) != null && ((LinearLayout) a.findViewById(R.id.llImages)).getChildCount() == 2);
        assertEquals(title, ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());

        JSONObject ad = TestSupport.post("getaddetail", "ad_id", AppConfig.chat_detail_ad_id).getJSONObject("data");
        // Fields are joined into one string so a failure shows every stored value at once.
        assertEquals("Machinery 8 100 250 Lahore", ad.getString("category_name") + " " + ad.getInt("sub_category_id") + " "
                + ad.getInt("min_price") + " " + ad.getInt("max_price") + " " + ad.getString("location"));
        assertEquals(point[0], ad.getDouble("location_latitude"), 1e-6);
        assertEquals(point[1], ad.getDouble("location_longitude"), 1e-6);
        // The uploaded files, fetched again, must match the picks byte for byte in order: position
        // 1 (a9), then position 3 (a7).
        for (int i = 0; i < 2; i++)
            try (InputStream in = new URL(ad.getJSONArray("files").getJSONObject(i).getString("file_path")).openStream()) {
                assertArrayEquals(Files.readAllBytes(new File(dir, "a" + (9 - 2 * i) + ".png").toPath()), in.readAllBytes());
            }
    }

    @Test
    public void formChecksStopTheSubmitAndServerRefusalIsShown() throws Exception {
        // Each submit stops at the first unmet rule: no category, then max price below min, then
        // no map point.
        MainActivity a = form();
        set(a, R.id.etTitle, "Goats");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Select category!", ShadowToast.getTextOfLatestToast());
        ((Spinner) a.findViewById(R.id.spCategory)).setSelection(2);
        TestSupport.idleUntil(() -> ((Spinner) a.findViewById(R.id.spSubCategory)).getCount() == 3);
        set(a, R.id.etMinPrice, "500");
        set(a, R.id.etMaxPrice, "100");
        set(a, R.id.etLocation, "Multan");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Max price should not be less than min price", ShadowToast.getTextOfLatestToast());
        set(a, R.id.etMaxPrice, "900");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Pick a point on the map!", ShadowToast.getTextOfLatestToast());

        pickPoint(a, () -> a.findViewById(R.id.btnMap).performClick());
        // With a token the server refuses, the refusal appears as a toast and the form stays in
        // the container.
        MainActivity.uas.setToken("stale");
        a.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idleUntil(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SubmitAdsFragment);
    }

    @Test
    public void pickerCountsPicksRemovalsAndACameraPhoto() throws Exception {
        Main_Picker p = open(Main_Picker.class, new Intent().putIntegerArrayListExtra("checked_paths", new ArrayList<Integer>()).putExtra("networkSize", 0));
        check(p, 1, 3);
        assertTrue(p.imagecursor.isClosed()); // the media cursor a check reads is closed after it
        assertEquals("2/8 Selected", counter(p));
        ((ViewPager) p.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 of the pager lists the picks; removing the first unticks gallery position 1,
        // leaving one.
        cell((GridView) p.findViewById(R.id.selected_grid), 0).findViewById(R.id.selected_remove).performClick();
        assertEquals("1/8 Selected", counter(p));
        GridView g = p.findViewById(R.id.gallery_grid);
        assertFalse(((CheckBox) cell(g, 1).findViewById(R.id.gallery_check)).isChecked());

        ((ViewPager) p.findViewById(R.id.pager)).setCurrentItem(0);
        // Position 0 is the camera cell; tapping it starts the camera with an output URI.
        cell(g, 0).performClick();
        Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
        // Writing three bytes through that URI plays the camera's part before RESULT_OK is
        // delivered.
        try (OutputStream o = p.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            o.write(new byte[]{1, 2, 3});
        }
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The new photo is newest, so it takes position 1 and moves every image down one place:
        // the pick at 3 (a7) is now at 4.
        assertEquals(3, new File((String) g.getAdapter().getItem(1)).length());
        assertTrue(((CheckBox) cell(g, 4).findViewById(R.id.gallery_check)).isChecked());
        // The camera photo is not picked itself, so the count stays at one.
        assertEquals("1/8 Selected", counter(p));
        // Back returns the picks both as positions and as file paths.
        p.onBackPressed();
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(Arrays.asList(4), result.getIntegerArrayListExtra("checked_paths"));
        assertEquals(Arrays.asList(new File(dir, "a7.png").getAbsolutePath()), result.getStringArrayListExtra("uris"));
    }

    @Test
    public void pickerKeepsPicksWhenRecreatedAndStopsAtEight() throws Exception {
        ActivityController<Main_Picker> c = Robolectric.buildActivity(Main_Picker.class, new Intent()
                .putIntegerArrayListExtra("checked_paths", new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7))).putExtra("networkSize", 0)).setup();
        // Added at the end, unlike open, as it is the only activity here.
        opened.add(c);
        // The seven picks passed in must survive recreation.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7/8 Selected", counter(c.get()));
        check(c.get(), 8);
        assertEquals("8/8 Selected", counter(c.get()));
        // A ninth tick is refused: the box stays clear, the count stays 8/8 and a toast explains.
        check(c.get(), 9);
        assertFalse(((CheckBox) cell((GridView) c.get().findViewById(R.id.gallery_grid), 9).findViewById(R.id.gallery_check)).isChecked());
        assertEquals("8/8 Selected", counter(c.get()));
        assertEquals("You can select only 8 images", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerMyLocationSetsThePointAndBackKeepsIt() throws Exception {
        // The map opened from drawer row 4 starts at this preset point.
        AppConfig.lat = "31.5";
        AppConfig.lng = "74.25";
        TestSupport.signIn(TestSupport.newUser());
        MainActivity a = open(MainActivity.class, null);
        double[] point = pickPoint(a, () -> drawer(a, 4));
        assertTrue(Math.abs(point[0] - 31.5) < 1 && Math.abs(point[1] - 74.25) < 1);
        // Done also stores the point in AppConfig as strings.
        assertEquals(point[0] + " " + point[1], AppConfig.lat + " " + AppConfig.lng);

        drawer(a, 4);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The second opening starts from the point the first one saved.
        assertEquals(point[0], started.intent.getDoubleExtra("lats", 0), 0);
        LocationActivity map = open(LocationActivity.class, started.intent);
        // Back cancels the map, and with RESULT_CANCELED delivered AppConfig must keep the earlier
        // point.
        map.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(map).getResultIntent());
        assertEquals(String.valueOf(point[0]), AppConfig.lat);
    }
}
