/*
 * Robolectric tests of the account screens: launching without a saved user, signing in, wrong or
 * blank input, registering, browsing as a guest, and logging out from the drawer. Each test builds
 * activities through build(), which records their controllers so tearDown can shut each of them
 * down. next() follows the flow from screen to screen by taking the intent the previous screen
 * started and checking its class before building it. saved() reads the stored login back from the
 * local database, where null means nothing is stored. Static state in AppConfig and MainActivity
 * outlives a single test, so setUp clears it first.
 */
package com.zenledor.agribusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import DB.LoginDataSource;
import app.AppConfig;
import model.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Start, sign in, guest, register, drawer and logout. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    /**
     * Every controller built during one test, in build order, so tearDown can take each through
     * pause, stop and destroy.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Called first, as in the other test classes here; ChatsTest uses its return value as a
        // host name, and here it is ignored.
        TestSupport.server();
        // Static fields survive from one test to the next in the same run, so the guest flag and
        // the cached user are cleared first.
        AppConfig.guest = false;
        MainActivity.uas = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : built)
            c.pause().stop().destroy();
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views and any
        // requests started in those steps exist when this returns.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    /** The activity that this one started; it must be of the given class. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes and removes the intent the activity started most recently; if nothing was started
        // it is null and the test stops at getComponent().
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Login saved() {
        // A fresh data source is opened and closed on each call, so every call reads what is
        // stored at that moment.
        LoginDataSource source = new LoginDataSource(RuntimeEnvironment.getApplication());
        source.open();
        Login login = source.getUserDetails();
        source.close();
        return login;
    }

    @Test
    public void signInThroughFormOpensDrawerAndRelaunchSkipsForm() throws Exception {
        // The new user's JSON supplies the email, password, user_id and app_user_type_id checked
        // below.
        JSONObject user = TestSupport.newUser();
        MainActivity launcher = build(MainActivity.class, null);
        // With nothing saved, MainActivity finishes at once and starts UserLogin, which next()
        // then checks.
        assertTrue(launcher.isFinishing());
        UserLogin login = next(launcher, UserLogin.class);
        type(login, R.id.etEmail, user.getString("email"));
        type(login, R.id.etPassword, user.getString("password"));
        login.findViewById(R.id.btnLogin).performClick();
        // Login is asynchronous; the test waits until the form finishes, which happens only after
        // a successful reply.
        TestSupport.idleUntil(login::isFinishing);

        MainActivity main = next(login, MainActivity.class);
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        ListView drawer = main.findViewById(R.id.left_drawer);
        String[] menu = main.getResources().getStringArray(R.array.menu);
        // The drawer is expected to hold exactly six entries, and each entry's text must match
        // R.array.menu at the same position.
        assertEquals(6, drawer.getAdapter().getCount());
        for (int i = 0; i < menu.length; i++)
            assertEquals(menu[i], ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.menuText)).getText().toString());
        assertEquals(user.getLong("user_id"), (long) MainActivity.uas.getUser_id());
        assertEquals(user.getInt("app_user_type_id"), MainActivity.uas.getTypeId());

        // Clearing the cached user and launching again checks that the second launch stays open
        // and rebuilds uas from what the sign-in stored.
        MainActivity.uas = null;
        MainActivity again = build(MainActivity.class, null);
        assertFalse(again.isFinishing());
        assertEquals(user.getLong("user_id"), (long) MainActivity.uas.getUser_id());
    }

    @Test
    public void emptyFieldsOrWrongPasswordSaveNothing() throws Exception {
        JSONObject user = TestSupport.newUser();
        UserLogin login = build(UserLogin.class, null);
        type(login, R.id.etEmail, user.getString("email"));
        // A password of one space is treated as empty: a toast appears and no dialog is shown, so
        // no request was sent.
        type(login, R.id.etPassword, " ");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Provide your email and password!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // This time the server is asked and refuses; the screen stays open and nothing is written
        // to the local database.
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.idleUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(saved());
    }

    @Test
    public void registerThroughFormThenLogInWithIt() throws Exception {
        UserLogin login = build(UserLogin.class, null);
        login.findViewById(R.id.tvRegister).performClick();
        UserRegister form = next(login, UserRegister.class);
        String stopped = "stopped." + System.nanoTime() + "@farm.test";
        String email = "new." + System.nanoTime() + "@farm.test";
        type(form, R.id.etEmail, stopped);
        type(form, R.id.etPassword, "password1");
        type(form, R.id.etRepeatPassword, "password2");
        // The terms box and the buyer choice are set before submitting; the buyer choice is why
        // the later login reports app_user_type_id 2.
        form.findViewById(R.id.cb_terms).performClick();
        form.findViewById(R.id.rbtBuyer).performClick();
        form.findViewById(R.id.BtnRegistration).performClick();
        assertEquals("Password not match!", ShadowToast.getTextOfLatestToast());

        type(form, R.id.etEmail, email);
        type(form, R.id.etRepeatPassword, "password1");
        form.findViewById(R.id.BtnRegistration).performClick();
        TestSupport.idleUntil(() -> "Account created Verify Email to Continue".equals(ShadowToast.getTextOfLatestToast()));
        // The new account is checked by logging in directly with TestSupport.post, not through the
        // form, and status_code 200 confirms that it exists.
        JSONObject in = TestSupport.post("login", "email", email, "password", "password1");
        assertEquals(200, in.getInt("status_code"));
        assertEquals(2, in.getJSONObject("data").getInt("app_user_type_id"));
        assertEquals(401, TestSupport.post("login", "email", stopped, "password", "password1").getInt("status_code"));

        form.findViewById(R.id.tvLogin).performClick();
        next(form, UserLogin.class);
    }

    @Test
    public void guestSeesCategoriesAndReachesRegister() throws Exception {
        UserLogin login = build(UserLogin.class, null);
        login.findViewById(R.id.tvGuest).performClick();
        GuestUserActivity guest = next(login, GuestUserActivity.class);
        // Tapping the guest link sets the static guest flag before the guest screen loads its
        // categories.
        assertTrue(AppConfig.guest);
        ListView categories = guest.findViewById(R.id.lvCategories);
        // At least five categories must arrive from the server before the test goes on.
        TestSupport.idleUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() >= 5);

        Toolbar toolbar = guest.findViewById(R.id.tool_bar);
        // The toolbar menu is filled in after the activity starts, so the test waits for the
        // register item before triggering it.
        TestSupport.idleUntil(() -> toolbar.getMenu().findItem(R.id.action_register) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_register, 0));
        next(guest, UserRegister.class);
    }

    @Test
    public void logoutFromDrawerForgetsUser() throws Exception {
        // The user is signed in before MainActivity starts, so the drawer is shown instead of the
        // login screen.
        TestSupport.signIn(TestSupport.newUser());
        MainActivity main = build(MainActivity.class, null);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Position 5 is the sixth and last drawer entry. Clicking it clears the stored login,
        // finishes MainActivity and starts UserLogin.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
        assertNull(saved());
        assertTrue(main.isFinishing());
        next(main, UserLogin.class);
    }
}
