/*
 * Robolectric tests of chatting between users: sending in a thread, the polled update, the All,
 * Buying and Selling tabs of My Chats, paging of those tabs and of older messages, the voice and
 * image dialogs, and the refusal to chat on one's own ad. Only one MainActivity lives at a time,
 * in controller: launch() destroys the previous one, signs in the given user and builds a new one,
 * and tearDown closes the last. Helpers open drawer entries (2 for My Chats, 3 for All Ads),
 * switch tabs through the ViewPager, and find rows by text that is actually visible. Static
 * AppConfig flags and filters are reset before each test because they persist across tests.
 */
package com.zenledor.agribusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.AppConfig;
import media.ImageStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Chats: a buyer and a seller talk about an ad through the thread and the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * The one live MainActivity; set by launch() and cleared by close().
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.server();
        AppConfig.guest = false;
        AppConfig.isFiltering = false;
        AppConfig.isComingFromChat = false;
        // The test expects this flag to still be false after My Chats opens, so it must start out
        // false.
        AppConfig.should_selling_chats_refresh = false;
        AppConfig.lat = AppConfig.lng = "";
    }

    @After
    public void tearDown() {
        close();
    }

    @Test
    public void buyerAndSellerTalkAboutAnAd() throws Exception {
        JSONObject buyer = TestSupport.newUser(), seller = TestSupport.newUser();
        // The last six digits of nanoTime make the title distinct enough to find its row among ads
        // from earlier tests.
        String title = "Maize " + System.nanoTime() % 1000000;
        int adId = TestSupport.submitAd(seller, title, 1, 1, 10, 20);

        MainActivity activity = launch(buyer);
        ChatDetailFragment chat = openChat(activity, title);
        ListView thread = chat.getView().findViewById(R.id.lv_messages_chat_conversation);
        // A message of only spaces is refused locally with a toast and never sent.
        send(chat, "  ");
        assertEquals("Enter message", ShadowToast.getTextOfLatestToast());
        send(chat, "Is it fresh?");
        TestSupport.idleUntil(() -> shows(thread, "Is it fresh?"));

        // The seller's answer is posted straight to the server, and running one MessageUpdate by
        // hand pulls it into the buyer's thread without waiting for the timer.
        TestSupport.post("sendchatmessage", "user_id", seller.getString("user_id"), "session_id",
                seller.getString("session_id"), "token", seller.getString("token"), "ad_id", String.valueOf(adId),
                "message", "Picked today", "receiver_user_id", buyer.getString("user_id"));
        chat.new MessageUpdate().run();
        TestSupport.idleUntil(() -> shows(thread, "Picked today") && shows(thread, "Is it fresh?"));

        drawer(activity, 2);
        assertFalse(AppConfig.should_selling_chats_refresh);
        ListView buying = tab(activity, 1, BuyingChatsFragment.class);
        TestSupport.idleUntil(() -> row(buying, title) != null);
        assertTrue(shows(row(buying, title), "Picked today"));

        // A swipe in a tab reloads all three lists from page 1, whatever page they had reached.
        AllChats.pageNumber = BuyingChatsFragment.pageNumber = SellingChatsFragment.pageNumber = 2;
        // The refresh is triggered through the layout's private listener, read by reflection, as a
        // swipe would trigger it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(buying.getParent())).onRefresh();
        // All three static page counters are checked in one string; for example, "1 1 1" fails as
        // "2 1 1" if only the Buying tab was reset.
        assertEquals("1 1 1", AllChats.pageNumber + " " + BuyingChatsFragment.pageNumber + " " + SellingChatsFragment.pageNumber);
        ListView reloaded = tab(activity, 1, BuyingChatsFragment.class);
        // The reload builds new tab fragments, so the list is a new view rather than the one found
        // before.
        assertTrue(reloaded != buying);
        TestSupport.idleUntil(() -> row(reloaded, title) != null);

        // Launching as the seller destroys the buyer's activity first; the seller sees the same
        // conversation in the Selling tab.
        activity = launch(seller);
        drawer(activity, 2);
        ListView selling = tab(activity, 2, SellingChatsFragment.class);
        TestSupport.idleUntil(() -> row(selling, title) != null);
        View sellerRow = row(selling, title);
        TextView badge = sellerRow.findViewById(R.id.tvNotificationChat);
        // The badge reads 1 for the buyer's single message, which the seller has not read yet.
        assertTrue(badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        assertEquals(buyer.getString("name"), ((TextView) sellerRow.findViewById(R.id.tvSenderName)).getText().toString());

        // The seller answers from the row's thread; back on the tabs the lists reload.
        sellerRow.performClick();
        idle();
        ChatDetailFragment sellerChat = (ChatDetailFragment) current(activity);
        ListView sellerThread = sellerChat.getView().findViewById(R.id.lv_messages_chat_conversation);
        TestSupport.idleUntil(() -> shows(sellerThread, "Is it fresh?") && shows(sellerThread, "Picked today"));
        send(sellerChat, "Come at noon");
        TestSupport.idleUntil(() -> shows(sellerThread, "Come at noon"));
        activity.onBackPressed();
        idle();
        ListView sellingAgain = tab(activity, 2, SellingChatsFragment.class);
        TestSupport.idleUntil(() -> row(sellingAgain, title) != null && shows(row(sellingAgain, title), "Come at noon"));
        // After the seller opened the thread and answered, the row no longer shows an unread
        // badge.
        assertTrue(row(sellingAgain, title).findViewById(R.id.tvNotificationChat).getVisibility() != View.VISIBLE);
    }

    @Test
    public void chatListsAskForEachNextPageOnceAndAgainAfterAFailure() throws Exception {
        MainActivity activity = launch(trader());
        drawer(activity, 2);
        String url = AppConfig.URL_GET_MY_CHATS;
        // Tabs 0, 1 and 2 in this order, each class exposing a public static pageNumber field that
        // the test reads by reflection.
        Class<?>[] types = {AllChats.class, BuyingChatsFragment.class, SellingChatsFragment.class};
        try {
            for (int t = 0; t < 3; t++) {
                ListView list = tab(activity, t, types[t].asSubclass(Fragment.class));
                Field page = types[t].getField("pageNumber");
                // Each tab must have rows and be back at page 1 before the paging check starts.
                TestSupport.idleUntil(() -> list.getCount() > 0 && page.getInt(null) == 1);
                // The last row drawn twice before the reply asks for page 2 once.
                list.getAdapter().getView(list.getCount() - 1, null, list);
                list.getAdapter().getView(list.getCount() - 1, null, list);
                assertEquals(2, page.getInt(null));
                // Once the page 2 request has finished, the counter is expected to read 1 again.
                TestSupport.idleUntil(() -> page.getInt(null) == 1);
                // A next page that fails (server error, or a reply that is no JSON) is asked for again.
                String image = ((model.MyChat) list.getItemAtPosition(0)).getAd_file();
                for (String bad : new String[]{failing(), image}) {
                    AppConfig.URL_GET_MY_CHATS = bad;
                    list.getAdapter().getView(list.getCount() - 1, null, list);
                    // The URL is restored right after the request is made, so only that one
                    // request goes to the bad address.
                    AppConfig.URL_GET_MY_CHATS = url;
                    TestSupport.idleUntil(() -> page.getInt(null) == 1);
                }
            }
        } finally {
            // Restored even when an assertion fails, so later tests use the real URL.
            AppConfig.URL_GET_MY_CHATS = url;
        }
    }

    @Test
    public void chatListsStartAtPageOneAndOutliveTheirActivity() throws Exception {
        MainActivity activity = launch(trader());
        drawer(activity, 2);
        ListView first = tab(activity, 0, AllChats.class);
        TestSupport.idleUntil(() -> first.getCount() > 0);
        // Tabs built anew after another list paged forward start at page 1.
        AllChats.pageNumber = SellingChatsFragment.pageNumber = 3;
        ((ViewPager) current(activity).getView().findViewById(R.id.pager)).setCurrentItem(2, false);
        ListView selling = tab(activity, 2, SellingChatsFragment.class);
        TestSupport.idleUntil(() -> selling.getCount() > 0);
        ListView all = tab(activity, 0, AllChats.class);
        TestSupport.idleUntil(() -> all != first && all.getCount() > 0);

        // Replies that come after the activity was made anew (as on turning) find their lists gone.
        String url = AppConfig.URL_GET_MY_CHATS;
        // With the queue stopped, the refresh and the Buying tab's request to the failing address
        // stay unanswered until after the recreate.
        app.AppController.getInstance().getRequestQueue().stop();
        ((MyChatsFragment) current(activity)).refreshChat();
        try {
            AppConfig.URL_GET_MY_CHATS = failing();
            tab(activity, 1, BuyingChatsFragment.class);
        } finally {
            AppConfig.URL_GET_MY_CHATS = url;
        }
        controller.recreate();
        // Restarting the queue delivers the old replies to fragments that no longer exist, and the
        // new Buying tab must still fill.
        app.AppController.getInstance().getRequestQueue().start();
        ListView buying = tab(controller.get(), 1, BuyingChatsFragment.class);
        TestSupport.idleUntil(() -> buying.getCount() > 0);
    }

    /** A user who sells an ad and buys another, with one chat on each; both ads have a photo. */
    private static JSONObject trader() throws Exception {
        JSONObject user = TestSupport.newUser(), other = TestSupport.newUser();
        File image = Files.createTempFile("ad", ".png").toFile();
        // The bytes start like a PNG signature, enough for the upload to be treated as an image.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        int sold = TestSupport.submitAd(user, "Wheat", 1, 1, 10, 20, image);
        int bought = TestSupport.submitAd(other, "Rice", 1, 1, 10, 20, image);
        // In the first pair the other user writes about the trader's ad, which gives the trader a
        // selling chat; in the second the trader writes about the other's ad, which gives a buying
        // chat.
        for (JSONObject[] pair : new JSONObject[][]{{other, user}, {user, other}})
            TestSupport.post("sendchatmessage", "user_id", pair[0].getString("user_id"), "session_id",
                    pair[0].getString("session_id"), "token", pair[0].getString("token"), "ad_id",
                    String.valueOf(pair[0] == other ? sold : bought), "message", "Hello", "receiver_user_id", pair[1].getString("user_id"));
        return user;
    }

    /** An address of the server stand-in that answers with an HTTP error. */
    private static String failing() {
        // TestSupport.server() returns the host, and this path under uploads is expected to answer
        // with an HTTP error.
        return "https://" + TestSupport.server() + "/agribusiness/uploads/none";
    }

    @Test
    public void threadLoadsOlderMessagesAndOpensVoiceAndImageDialogs() throws Exception {
        JSONObject buyer = TestSupport.newUser(), seller = TestSupport.newUser();
        String title = "Goats " + System.nanoTime() % 1000000;
        int adId = TestSupport.submitAd(seller, title, 2, 6, 50, 90);
        // Twenty-two messages, more than the first page of at least twenty, so the two oldest
        // arrive only when older messages are loaded.
        for (int i = 0; i < 22; i++)
            TestSupport.post("sendchatmessage", "user_id", buyer.getString("user_id"), "session_id",
                    buyer.getString("session_id"), "token", buyer.getString("token"), "ad_id", String.valueOf(adId),
                    "message", "Offer " + (100 + i), "receiver_user_id", seller.getString("user_id"));

        MainActivity activity = launch(buyer);
        ChatDetailFragment chat = openChat(activity, title);
        ListView thread = chat.getView().findViewById(R.id.lv_messages_chat_conversation);
        TestSupport.idleUntil(() -> thread.getAdapter() != null && thread.getAdapter().getCount() >= 20);
        // Drawn twice before the reply comes, the oldest row asks for the older messages once.
        thread.getAdapter().getView(0, null, thread);
        thread.getAdapter().getView(0, null, thread);
        TestSupport.idleUntil(() -> thread.getAdapter().getCount() >= 22);
        // The sleep and extra idle give any second, duplicate request time to land, so the exact
        // count of 22 shows the older page was added only once.
        Thread.sleep(1000);
        idle();
        assertEquals(22, thread.getAdapter().getCount());
        assertTrue(shows(thread.getAdapter().getView(0, null, thread), "Offer 100"));

        chat.getView().findViewById(R.id.btnVoice).performClick();
        Dialog recording = ShadowDialog.getLatestDialog();
        assertTrue(recording.isShowing() && recording.findViewById(R.id.tvRecordTimer) != null);
        recording.findViewById(R.id.btnCancelRecording).performClick();

        chat.getView().findViewById(R.id.btnImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The support library puts a fragment index in the upper 16 bits of request codes started
        // from fragments, so only the low 16 bits are compared with 7000.
        assertEquals(7000, pick.requestCode & 0xffff);
        File dir = Files.createTempDirectory("store").toFile();
        Files.write(new File(dir, "crop.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The provider is registered under the media authority and serves files from this folder,
        // so the picked content URI resolves to crop.png.
        ImageStoreProvider.folder = dir;
        Robolectric.setupContentProvider(ImageStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        // The preview must be a new dialog, not the recording one cancelled above.
        assertTrue(preview != recording && preview.isShowing() && preview.findViewById(R.id.ivSelected) != null);
        preview.findViewById(R.id.btnCancelImage).performClick();

        // Search is hidden over the thread; its title opens the ad, whose chat button comes back.
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());
        chat.getView().findViewById(R.id.tvAdTitle).performClick();
        idle();
        View detailChat = current(activity).getView().findViewById(R.id.btnChat);
        TestSupport.idleUntil(() -> detailChat.getVisibility() == View.VISIBLE);
        detailChat.performClick();
        idle();
        // The ad detail's chat button returns to the same thread fragment instance instead of
        // building a new one.
        assertTrue(current(activity) == chat);
    }

    @Test
    public void threadOutlivesPausedRecordingAndImageWithoutRowAndStopsPollingWhenClosed() throws Exception {
        JSONObject seller = TestSupport.newUser();
        String title = "Hens " + System.nanoTime() % 1000000;
        TestSupport.submitAd(seller, title, 2, 6, 5, 9);
        ChatDetailFragment chat = openChat(launch(TestSupport.newUser()), title);

        // Paused while recording: the recorder is let go, so the dialog's send button leaves it be.
        chat.getView().findViewById(R.id.btnVoice).performClick();
        Dialog recording = ShadowDialog.getLatestDialog();
        // A pause and resume while recording must release the recorder, after which the dialog's
        // send button has nothing to send.
        controller.pause().resume();
        assertFalse(chat.isRecording);
        recording.findViewById(R.id.btnSendRecording).performClick();

        // An image the store has no row for opens no preview.
        ImageStoreProvider.folder = Files.createTempDirectory("store").toFile();
        Robolectric.setupContentProvider(ImageStoreProvider.class, MediaStore.AUTHORITY);
        chat.onActivityResult(7000, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertTrue(ShadowDialog.getLatestDialog() == recording);

        // Closing the screen ends the polling timer.
        close();
        // A java.util.Timer that has been cancelled throws IllegalStateException on schedule, so
        // this shows that closing the screen cancelled the polling timer.
        assertThrows(IllegalStateException.class, () -> chat.notifyTimer.schedule(chat.new MessageUpdate(), 60000));
    }

    @Test
    public void chatOnOwnAdIsRefused() throws Exception {
        JSONObject seller = TestSupport.newUser();
        String title = "Tractor " + System.nanoTime() % 1000000;
        TestSupport.submitAd(seller, title, 3, 7, 500, 900);
        // The seller can still open the thread from the row's chat button; the refusal arrives as
        // a toast only after a message is sent.
        ChatDetailFragment chat = openChat(launch(seller), title);
        send(chat, "Still for sale?");
        TestSupport.idleUntil(() -> "Can't start chat for own ad".equals(ShadowToast.getTextOfLatestToast()));
    }

    private MainActivity launch(JSONObject user) throws Exception {
        // Any earlier activity is closed before signing in, so two users' screens never run at
        // once.
        close();
        TestSupport.signIn(user);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void close() {
        // Safe to call when nothing is open, and clearing controller makes a second call do
        // nothing.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    private static void idle() {
        // Runs every task already queued on the main looper, such as fragment transactions started
        // by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void drawer(MainActivity activity, int position) {
        ListView menu = activity.findViewById(R.id.left_drawer);
        // A null view is enough, because the drawer's listener uses only the position.
        menu.performItemClick(null, position, position);
        idle();
    }

    /** From the drawer's All Ads, the chat button of the ad's row. */
    private static ChatDetailFragment openChat(MainActivity activity, String title) throws Exception {
        drawer(activity, 3);
        ListView ads = activity.findViewById(R.id.lv_all_browse_add);
        TestSupport.idleUntil(() -> row(ads, title) != null);
        row(ads, title).findViewById(R.id.but_chat_browse_ad_all).performClick();
        idle();
        return (ChatDetailFragment) current(activity);
    }

    private static void send(ChatDetailFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.et_chat_conversation)).setText(text);
        chat.getView().findViewById(R.id.btnSend).performClick();
    }

    /** Shows the tab of My Chats and returns its list. */
    private static ListView tab(MainActivity activity, int position, Class<? extends Fragment> type) {
        Fragment chats = current(activity);
        ((ViewPager) chats.getView().findViewById(R.id.pager)).setCurrentItem(position);
        // Idling lets the pager create or attach the tab's fragment before the child fragments are
        // searched.
        idle();
        for (Fragment child : chats.getChildFragmentManager().getFragments())
            if (type.isInstance(child))
                return child.getView().findViewById(R.id.lv_all_my_chat);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list's drawn row that shows the text, or null. */
    private static View row(ListView list, String text) {
        // Only rows currently drawn are child views, so a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    private static boolean shows(View view, String text) {
        // A TextView containing the text counts only if it is itself VISIBLE, and the visibility
        // of its parents is not checked. For example, a hidden badge reading "1" does not match
        // "1".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view.getVisibility() == View.VISIBLE;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
