/*
 * Hosts the guest view of the app: AppConfig.guest is true from onCreate until onDestroy clears
 * it. On a fresh start it puts the home fragment into the container, and on a restore it leaves
 * the restored fragment in place. The options menu offers two handlers, one that swaps the home
 * fragment back in and resets the title, and one that opens the UserRegister screen. Back presses
 * and the register handler reset the static flag.
 */
package com.zenledor.agribusiness;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import app.AppConfig;

public class GuestUserActivity extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,AllAdsFragment.OnFragmentInteractionListener,Ad_Detail_Fragment.OnFragmentInteractionListener {

    private Toolbar toolbar;
    /**
     * Set in onCreate when the activity is restored from saved state: the fragment manager then
     * brings back the fragment that was showing, so the home fragment is not added over it.
     */
    private static boolean flag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.guest = true;

        setContentView(R.layout.activity_guest_user);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("UAF - Business");

        flag = savedInstanceState != null;
        if(!flag) {

            HomeFragment homeFragment;
            homeFragment = new HomeFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            homeFragment = homeFragment.newInstance("", "");
            // replace removes whatever R.id.container holds, and the "HomeFragment" tag lets the
            // fragment be found later with findFragmentByTag.
            fragmentTransaction.replace(R.id.container, homeFragment, "HomeFragment").commit();
            flag = true;
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfig.guest = false;
    }

    /**
     * Writes to the support action bar, so setSupportActionBar must already have run, as it does
     * in onCreate before the first call.
     */
    public void setTitle(String str){
        getSupportActionBar().setTitle(str);
    }
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guest,menu);
        return true;
    }

    /**
     * Builds a new home fragment on each tap, replacing the current one even when it is already
     * the home fragment, and resets the title to the one onCreate sets.
     */
    public void btnHomClickHandler(MenuItem i) {

        HomeFragment homeFragment;
        homeFragment = new HomeFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        homeFragment = homeFragment.newInstance("", "");
        fragmentTransaction.replace(R.id.container, homeFragment, "HomeFragment").commit();
        setTitle("UAF - Business");

    }

    public void btnRegisterClickHandler(MenuItem i) {

        Intent intent = new Intent(GuestUserActivity.this, UserRegister.class);
        // With NEW_TASK and CLEAR_TOP, if UserRegister is already in the task, the activities
        // above it are closed instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_move, R.anim.left_move1);
        flag = false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_move, R.anim.left_move1);
        flag = false;
    }
}
