/*
 * Robolectric tests of ad browsing for a signed-in user and for a guest. They cover category
 * counts, sub-category and "All in" filtering, the ad detail with its images, search with paging,
 * and the chat button's visibility. Most requests go to the server that TestSupport.server() sets
 * up. For empty or edited replies, the ads and sub-category URLs in AppConfig are pointed at a
 * small local HttpServer from canned(), and tearDown restores both URLs and stops that server.
 * Each test resets the static AppConfig filters in setUp, and tearDown destroys the activities it
 * started in reverse order. Ad titles embed a per-test word, so searches and checks only match ads
 * created in the same test.
 */
package com.zenledor.agribusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import app.AppConfig;
import app.AppController;
import model.Ads;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Against the server stand-in: categories, sub-categories, paging, search, ad detail with
 * its full-screen images, and the chat button's absence for guests and on one's own ad.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAdsTest {
    /**
     * Destroyed newest first in tearDown, so a screen started from a host, such as
     * SubCategoryActivity, goes before the host.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * A prefix unique to this test instance; titles and searches built from it match only the ads
     * this test creates.
     */
    private final String word = "w" + System.nanoTime();
    private JSONObject seller;
    private String adsUrl, subsUrl;
    /**
     * Written by the test thread and read by the HttpServer's handler thread, so it is volatile to
     * make the newest body visible to the handler.
     */
    private volatile String reply;
    private HttpServer canned;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // A chained assignment that sets all five filter fields to the empty string, so no
        // category, search or location from an earlier test applies.
        AppConfig.CategoryId = AppConfig.Sub_CategoryId = AppConfig.titleSearch = AppConfig.lat = AppConfig.lng = "";
        AppConfig.isFiltering = AppConfig.guest = AppConfig.isComingFromChat = false;
        MainActivity.showSearch();
        seller = TestSupport.newUser();
        // The original URLs are kept here so tearDown can put them back after a test switches them
        // to the local server.
        adsUrl = AppConfig.URL_GET_ADS;
        subsUrl = AppConfig.URL_GET_SUB_CATEGORIES;
    }

    @After
    public void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--)
            started.get(i).pause().stop().destroy();
        AppConfig.URL_GET_ADS = adsUrl;
        AppConfig.URL_GET_SUB_CATEGORIES = subsUrl;
        if (canned != null)
            canned.stop(0);
    }

    /** A server that answers page 1 (or a request without pages) with the body given, later pages with none. */
    private String canned(String body) throws Exception {
        // Only the body changes on later calls; the server is created once per test and keeps
        // answering with whatever reply holds at request time.
        reply = body;
        if (canned == null) {
            // Port 0 lets the system pick a free port, and a backlog of 0 means the system
            // default.
            canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            canned.createContext("/", x -> {
                // The negative lookahead marks any page_number other than exactly 1 as a later
                // page. "page_number=2" and "page_number=10" count as later; "page_number=1&x",
                // "page_number=1" at the end, and a body with no page_number count as the first
                // page.
                boolean later = new String(x.getRequestBody().readAllBytes(), "UTF-8").matches(".*page_number=(?!1(&|$)).*");
                byte[] b = (later ? "{\"status_code\":404,\"status_message\":\"No ads found\"}" : reply).getBytes("UTF-8");
                // The HTTP status is always 200, even when the JSON body carries a 404, and the
                // declared length must equal the byte count or the reply is cut short or hangs.
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            canned.start();
        }
        return "http://127.0.0.1:" + canned.getAddress().getPort() + "/";
    }

    /** Pulls the list down: runs the layout's refresh listener. */
    private static void refresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the layout's private listener by reflection, because the tests need to trigger a
        // refresh without a touch gesture; this depends on the support library's field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private MainActivity main(JSONObject user) throws Exception {
        TestSupport.signIn(user);
        return start(MainActivity.class, null);
    }

    /** Home's category row c, then sub-category row s ("All in" when s < 0); returns the ads list. */
    private ListView pick(Activity host, int c, int s) throws Exception {
        ListView categories = host.findViewById(R.id.lvCategories);
        TestSupport.idleUntil(() -> categories.getAdapter() != null);
        // The clicked view can be null because only the position and id reach the listener; the
        // category screen is expected to start SubCategoryActivity for a result.
        categories.performItemClick(null, c, c);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The sub-category screen is built by hand from the captured intent, because Robolectric
        // does not start it on its own.
        SubCategoryActivity sub = start(SubCategoryActivity.class, intent);
        ListView subs = sub.findViewById(R.id.lvSubCat);
        TestSupport.idleUntil(() -> subs.getAdapter() != null);
        if (s < 0)
            sub.findViewById(R.id.tvAllIn).performClick();
        else
            subs.performItemClick(null, s, s);
        // Choosing a row or "All in" must finish the sub-category screen; the result is then
        // handed back to the host by hand.
        assertTrue(sub.isFinishing());
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, null);
        return ads(host, null);
    }

    /** The ads list once it has an adapter other than the given one. */
    private static ListView ads(Activity host, Object old) throws Exception {
        // A new adapter marks a finished load, so passing the previous adapter as old makes the
        // wait skip the list that is already shown.
        TestSupport.idleUntil(() -> {
            ListView list = host.findViewById(R.id.lv_all_browse_add);
            return list != null && list.getAdapter() != null && list.getAdapter() != old;
        });
        return host.findViewById(R.id.lv_all_browse_add);
    }

    private static List<Ads> rows(ListView list) {
        List<Ads> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((Ads) list.getAdapter().getItem(i));
        return rows;
    }

    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (Ads ad : rows(list))
            titles.append(ad.getTitle()).append('|');
        return titles.toString();
    }

    /** The drawn row view of position i, after scrolling to it. */
    private static View row(ListView list, int i) throws Exception {
        // Only drawn rows are child views, so the list scrolls first and the child index is taken
        // relative to the first visible row; for example, with row 7 first visible, row 9 is child
        // 2.
        list.setSelection(i);
        TestSupport.idleUntil(() -> list.getFirstVisiblePosition() <= i && i <= list.getLastVisiblePosition());
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Taps the row of the ad with that title. */
    private static void open(ListView list, String title) throws Exception {
        List<Ads> ads = rows(list);
        int at = 0;
        // Assumes the title is present; a missing title runs past the end and throws
        // IndexOutOfBoundsException.
        while (!ads.get(at).getTitle().equals(title))
            at++;
        row(list, at).performClick();
    }

    /** Waits for the detail screen to show that title. */
    private static void detail(Activity host, String title) throws Exception {
        TestSupport.idleUntil(() -> host.findViewById(R.id.tvTitle) != null
                && title.equals(((TextView) host.findViewById(R.id.tvTitle)).getText().toString()));
    }

    private static File image(String name) throws Exception {
        File file = File.createTempFile("ad-" + name, ".png");
        // Three bytes, not a real image; the file only needs to exist so the ad is uploaded with
        // an attachment.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private static void search(Activity host, String query) {
        MenuItem item = ((Toolbar) host.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search);
        // The action view must be expanded before a query can be set, and passing true submits the
        // query as if the user pressed search.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    @Test
    public void categoriesSubCategoriesAllInAndDetail() throws Exception {
        JSONObject me = TestSupport.newUser();
        String maize = "Maize " + word, tomato = "Tomato " + word, wheat = "Wheat " + word;
        // Two ads from the seller, in sub-categories 1 and 2 of category 1, and one from the
        // viewer in sub-category 1, so that filtering and own-ad handling can both be checked.
        TestSupport.submitAd(seller, maize, 1, 1, 100, 250.7, image("a"), image("b"));
        TestSupport.submitAd(seller, tomato, 1, 2, 5, 9);
        TestSupport.submitAd(me, wheat, 1, 1, 7, 8);
        MainActivity main = main(me);

        ListView categories = main.findViewById(R.id.lvCategories);
        TestSupport.idleUntil(() -> categories.getAdapter() != null);
        // The expected counts come from the server's own category list, so the check does not
        // depend on how many ads earlier tests left behind.
        JSONArray counted = TestSupport.post("getcategories").getJSONArray("data");
        assertEquals(counted.length(), categories.getAdapter().getCount());
        for (int i = 0; i < counted.length(); i++)
            assertEquals(counted.getJSONObject(i).getInt("total_ads") + " Ads",
                    ((TextView) row(categories, i).findViewById(R.id.totalAd)).getText().toString());

        ListView list = pick(main, 0, 0);
        for (Ads ad : rows(list))
            assertEquals("Grains", ad.getSubCategory_name());
        assertTrue(titles(list).contains(maize) && titles(list).contains(wheat));
        main.onBackPressed();
        list = pick(main, 0, -1);
        for (Ads ad : rows(list))
            assertEquals("Crops", ad.getCategory_name());
        assertTrue(titles(list).contains(maize) && titles(list).contains(tomato) && titles(list).contains(wheat));

        open(list, maize);
        detail(main, maize);
        // The price range 100 to 250.7 is shown as "100-250", so the fraction is dropped rather
        // than rounded up to 251.
        assertEquals("100-250", ((TextView) main.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("Faisalabad", ((TextView) main.findViewById(R.id.tvLocation)).getText().toString());
        assertEquals(seller.getString("name"), ((TextView) main.findViewById(R.id.tvSeller)).getText().toString());
        // An ad created during the test shows "Today"; dateDiffer is also checked directly with a
        // time two days back, which gives "2 days ago".
        assertEquals("Today", ((TextView) main.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("2 days ago", MainActivity.dateDiffer(LocalDate.now().minusDays(2) + " 10:00:00"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnChat).getVisibility());
        LinearLayout images = main.findViewById(R.id.llImages);
        assertEquals(2, images.getChildCount());
        // Tapping the second of the two thumbnails must open the full-screen viewer at index 1,
        // with both image paths passed as a JSON array.
        images.getChildAt(1).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagesFullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("position", -1));
        assertEquals(2, new JSONArray(full.getStringExtra("images_paths")).length());
        ViewPager pager = start(ImagesFullScreenViewActivity.class, full).findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        // Back from the detail returns to the list, whose adapter may be new, so the list is
        // looked up again before opening the viewer's own ad.
        main.onBackPressed();
        open(ads(main, null), wheat);
        detail(main, wheat);
        // The wheat ad belongs to the signed-in user, so the chat button is removed from the
        // layout entirely rather than only hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btnChat).getVisibility());
    }

    @Test
    public void searchPagingAndCategoryEndingTheSearch() throws Exception {
        // Eleven matching ads, one more than the ten the first page returns, so that loading a
        // second page can be seen. The compost ad sits in another sub-category and does not
        // contain the word.
        for (int i = 0; i < 11; i++)
            TestSupport.submitAd(seller, "Urea " + word + " " + i, 5, 13, 1, 2);
        TestSupport.submitAd(seller, "Compost " + System.nanoTime(), 5, 12, 1, 2);
        MainActivity main = main(TestSupport.newUser());
        TestSupport.idleUntil(() -> ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search) != null);

        search(main, word);
        ListView list = ads(main, null);
        assertEquals(10, list.getAdapter().getCount());
        for (Ads ad : rows(list))
            assertTrue(ad.getTitle().startsWith("Urea " + word));
        // A query that matches nothing must still replace the adapter with an empty one and show
        // "No ads found".
        search(main, word + "none");
        list = ads(main, list.getAdapter());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No ads found", ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        list = pick(main, 4, 1);
        assertEquals(10, list.getAdapter().getCount());
        for (Ads ad : rows(list))
            assertEquals("Chemical", ad.getSubCategory_name());
        ListView plain = list;
        // Drawing the last of the ten rows raises AllAdsFragment.pageNumber to 2, and a second
        // drawing before the reply must not raise it again.
        plain.getAdapter().getView(9, null, plain);
        plain.getAdapter().getView(9, null, plain); // the last row drawn twice asks for page 2 once
        assertEquals(2, AllAdsFragment.pageNumber);
        row(plain, 9);
        TestSupport.idleUntil(() -> plain.getAdapter().getCount() > 10);

        // A new search after paging starts from the first page again: ten rows first, then one
        // more once the last row is shown.
        search(main, word);
        ListView found = ads(main, plain.getAdapter());
        assertEquals(10, found.getAdapter().getCount());
        row(found, 9);
        TestSupport.idleUntil(() -> found.getAdapter().getCount() == 11);
    }

    @Test
    public void noChatButtonForGuests() throws Exception {
        String mine = "Millet " + word;
        TestSupport.submitAd(seller, mine, 1, 1, 3, 4);
        Robolectric.buildActivity(GuestUserActivity.class).setup().pause().stop().destroy(); // left without Back
        GuestUserActivity guest = start(GuestUserActivity.class, null);
        ListView list = pick(guest, 0, 0);
        // In the list, the chat button of a guest's row is INVISIBLE and still takes its space,
        // while in the detail below it is GONE.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.but_chat_browse_ad_all).getVisibility());
        open(list, mine);
        detail(guest, mine);
        assertEquals(View.GONE, guest.findViewById(R.id.btnChat).getVisibility());
        guest.onBackPressed(); // back to the list, then the screen turns
        // The guest screen is recreated as on a rotation; the container must still hold the ads
        // list, not the category screen.
        Activity turned = started.get(0).recreate().get();
        assertTrue(((GuestUserActivity) turned).getSupportFragmentManager().findFragmentById(R.id.container) instanceof AllAdsFragment);
    }

    @Test
    public void emptyBadAndLateReplies() throws Exception {
        TestSupport.submitAd(seller, "Rice " + word, 1, 1, 1, 2, image("r"));
        String empty = "{\"status_code\":200,\"status_message\":\"Ads\",\"data\":[]}";
        // A real reply for category 1, sub-category 1, with the first ad's latitude blanked, so
        // the test can check that an ad with an empty coordinate is still listed.
        JSONObject ads = TestSupport.post("getads", "category_id", "1", "sub_category_id", "1");
        ads.getJSONArray("data").getJSONObject(0).put("location_latitude", "");
        MainActivity main = main(TestSupport.newUser());
        ListView list = pick(main, 0, 0);
        // From here the list refreshes against the local server: empty while filtering, then the
        // edited ads, then empty again. Each reply must replace the rows shown.
        AppConfig.URL_GET_ADS = canned(empty);
        AppConfig.isFiltering = true;
        refresh(AllAdsFragment.swipeRefreshLayout);
        TestSupport.idleUntil(() -> list.getCount() == 0);
        AppConfig.isFiltering = false;
        canned(ads.toString());
        refresh(AllAdsFragment.swipeRefreshLayout);
        TestSupport.idleUntil(() -> list.getCount() == ads.getJSONArray("data").length());
        canned(empty);
        refresh(AllAdsFragment.swipeRefreshLayout);
        TestSupport.idleUntil(() -> list.getCount() == 0);

        AppConfig.URL_GET_ADS = adsUrl;
        refresh(AllAdsFragment.swipeRefreshLayout);
        // The loading dialog of a real refresh; leaving the list before the reply arrives must
        // still close it.
        Dialog loading = ShadowDialog.getLatestDialog();
        main.onBackPressed(); // leaves the list before its reply
        TestSupport.idleUntil(() -> !loading.isShowing());

        SubCategoryActivity sub = start(SubCategoryActivity.class, new Intent().putExtra("catName", "Crops").putExtra("catId", "1"));
        ListView subs = sub.findViewById(R.id.lvSubCat);
        // Three sub-categories are expected for category 1 from the server before the same screen
        // is refreshed against the empty reply.
        TestSupport.idleUntil(() -> subs.getCount() == 3);
        AppConfig.URL_GET_SUB_CATEGORIES = canned(empty);
        refresh(sub.findViewById(R.id.swipeContainer));
        TestSupport.idleUntil(() -> subs.getCount() == 0);

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        ListView menu = main.findViewById(R.id.left_drawer);
        // Drawer entry 3 opens the full ads list, which is also the entry ChatsTest uses for All
        // Ads.
        menu.performItemClick(null, 3, 3);
        ListView all = ads(main, null);
        // With the queue stopped, requests wait unanswered while the test opens an ad, goes back,
        // and switches drawer entries 1, 0 and 3.
        queue.stop(); // each screen below is left before its reply
        open(all, "Rice " + word);
        main.onBackPressed();
        for (int entry : new int[]{1, 0, 3}) {
            menu.performItemClick(null, entry, entry);
            TestSupport.idleUntil(() -> true);
        }
        queue.start();
        // Once the queue runs again, the late replies reach screens that are gone, and every
        // dialog they opened must end up closed.
        TestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
