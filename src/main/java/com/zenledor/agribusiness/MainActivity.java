/*
 * Reads the saved login from LoginDataSource into the static uas. Without one it opens UserLogin
 * and finishes; otherwise it sets up the toolbar, the drawer toggle and the drawer list, and shows
 * HomeFragment on a fresh start. Drawer entries replace the container's fragment, open
 * LocationActivity, or log out. The toolbar search stores the query in AppConfig and either
 * refilters the AllAdsFragment on screen or pushes a new one. Static helpers give other screens
 * shared typefaces, error text, ad age and search visibility.
 */
package com.zenledor.agribusiness;

import adapter.drawerListAdapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import DB.LoginDataSource;
import app.AppConfig;
import model.Login;

/**
 * Launcher: with a saved user it shows the toolbar, the drawer and the screens the drawer opens;
 * without one it hands over to UserLogin.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,
        AllAdsFragment.OnFragmentInteractionListener, Ad_Detail_Fragment.OnFragmentInteractionListener,
        ChatDetailFragment.OnFragmentInteractionListener, AllChats.OnFragmentInteractionListener,
        BuyingChatsFragment.OnFragmentInteractionListener, SellingChatsFragment.OnFragmentInteractionListener {

    /**
     * Request code for LocationActivity, checked in onActivityResult.
     */
    private static final int REQUEST_LOCATION = 100;
    /**
     * Typefaces built once from system family names and shared by the screens; Ad_Detail_Fragment,
     * for one, sets its title in osSemiBold.
     */
    public static Typeface osSemiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static Typeface osLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static Typeface osRegular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface latoBold = Typeface.create("sans-serif", Typeface.BOLD);
    public static Typeface sRobotoThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    /**
     * The signed-in user, read from the login table; the chat screens send its session fields.
     */
    public static Login uas;
    /**
     * The toolbar's search item and whether it should show; a screen may hide it before the menu
     * exists.
     */
    private static MenuItem searchItem;
    private static boolean searchVisible = true;

    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginDataSource loginDataSource = new LoginDataSource(this);
        // The source is opened just for this read and closed right after, as it is again at
        // logout.
        loginDataSource.open();
        uas = loginDataSource.getUserDetails();
        loginDataSource.close();
        if (uas == null) {
            startActivity(new Intent(this, UserLogin.class));
            // Finished so Back from the login screen does not return to an empty main screen.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        // Draws the toolbar's drawer icon in the state that matches the drawer.
        toggle.syncState();
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new drawerListAdapter(this));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the entry runs, including the entries that leave this
                // activity.
                drawerLayout.closeDrawer(drawerList);
                openMenuEntry(position);
            }
        });
        // Only on a fresh start: after re-creation the fragment manager restores the previous
        // fragment, which would otherwise be replaced.
        if (savedInstanceState == null)
            showFragment(HomeFragment.newInstance("", ""));
    }

    /**
     * Positions follow R.array.menu: Browse Ads, Submit Ad, My Chats, All Ads, My Location, Logout.
     */
    private void openMenuEntry(int position) {
        switch (position) {
            case 0:
                showFragment(HomeFragment.newInstance("", ""));
                break;
            case 1:
                showFragment(new SubmitAdsFragment());
                break;
            case 2:
                showFragment(new MyChatsFragment());
                break;
            case 3:
                // All Ads clears the category, subcategory and filter flag, so AllAdsFragment
                // starts unfiltered.
                AppConfig.CategoryId = "";
                AppConfig.Sub_CategoryId = "";
                AppConfig.isFiltering = false;
                showFragment(AllAdsFragment.newInstance("", ""));
                break;
            case 4:
                Intent intent = new Intent(this, LocationActivity.class);
                // An empty stored coordinate is sent as 0, otherwise the string is parsed ("12.5"
                // gives 12.5); the ternary widens 0 to 0.0, so the extra is always a double for
                // getDoubleExtra.
                intent.putExtra("lats", AppConfig.lat.equals("") ? 0 : Double.parseDouble(AppConfig.lat));
                intent.putExtra("long", AppConfig.lng.equals("") ? 0 : Double.parseDouble(AppConfig.lng));
                startActivityForResult(intent, REQUEST_LOCATION);
                break;
            case 5:
                LoginDataSource loginDataSource = new LoginDataSource(this);
                loginDataSource.open();
                // Deleting the saved users and clearing uas means the next launch also goes to
                // UserLogin.
                loginDataSource.deleteUsers();
                loginDataSource.close();
                uas = null;
                startActivity(new Intent(this, UserLogin.class));
                finish();
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Not added to the back stack, so Back from a drawer screen leaves the activity instead of
        // going to the previous one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data, the stored coordinates stay as they were.
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null) {
            // Stored back as strings, the form openMenuEntry parses: 12.5 becomes "12.5", and a
            // missing extra becomes "0.0".
            AppConfig.lat = String.valueOf(data.getDoubleExtra("lats", 0));
            AppConfig.lng = String.valueOf(data.getDoubleExtra("long", 0));
        }
    }

    /**
     * A submitted query turns the filtered mode on and shows the matching ads.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchItem = menu.findItem(R.id.action_search);
        // Applies a hide or show that a screen asked for before the menu existed.
        searchItem.setVisible(searchVisible);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                AppConfig.titleSearch = query;
                AppConfig.isFiltering = true;
                // Each new query starts from the first page.
                AllAdsFragment.pageNumber = 1;
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
                // Refilters the AllAdsFragment already on screen; from any other screen, a new one
                // is pushed onto the back stack.
                if (current instanceof AllAdsFragment)
                    ((AllAdsFragment) current).sendFilterRequest(MainActivity.this);
                else
                    getSupportFragmentManager().beginTransaction().replace(R.id.container,
                            AllAdsFragment.newInstance("", "")).addToBackStack(null).commit();
                // Returning true marks the query as handled, so SearchView does not act on it
                // further.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search; false leaves the change to SearchView's default
                // handling.
                return false;
            }
        });
        return true;
    }

    /**
     * The flag is kept so that a menu created later starts in the same state.
     */
    public static void showSearch() {
        searchVisible = true;
        if (searchItem != null)
            searchItem.setVisible(true);
    }

    public static void hideSearch() {
        searchVisible = false;
        if (searchItem != null)
            searchItem.setVisible(false);
    }

    /**
     * The text a failed request shows, by the kind of Volley error.
     */
    public static String getError(VolleyError error) {
        // Each known error type gets its own message; any other VolleyError gets the generic one.
        if (error instanceof TimeoutError)
            return "Connection timed out, please try again";
        if (error instanceof NoConnectionError)
            return "No internet connection";
        if (error instanceof AuthFailureError)
            return "Authentication failed";
        if (error instanceof ServerError)
            return "Server error, please try again later";
        if (error instanceof ParseError)
            return "Could not read the server's reply";
        return "Something went wrong, please try again";
    }

    /**
     * The age of a "yyyy-MM-dd ..." date as the rows show it: "Today" or "N days ago".
     */
    public static String dateDiffer(String createdDatetime) {
        // Delegates to AllAdsFragment.getDays, so detail screens and ad rows word the age the same
        // way.
        return AllAdsFragment.getDays(createdDatetime);
    }

    /**
     * Required by the fragment listener interfaces this activity implements; fragments' calls do
     * nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
