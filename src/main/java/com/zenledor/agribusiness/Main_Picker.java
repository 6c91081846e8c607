/*
 * Hosts a two-tab image picker, All and Selected, over a ViewPager with Gallery_Pick and
 * Fragment_Selected pages. The selection lives in the static mChecked, where key k stands for row
 * k-1 of a MediaStore images query sorted newest first. It is seeded from saved state or the
 * caller's "checked_paths" extra, and changed through update_mchecked, update_onresult and
 * remove_image. File paths come from re-running that query. send_back returns paths and keys with
 * RESULT_OK and finishes, and onDestroy empties the shared selection.
 */
package com.zenledor.agribusiness;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class Main_Picker extends FragmentActivity implements TabLayout.OnTabSelectedListener, Gallery_Pick.Main_Updater {

    private String[] arrPath;
    int count;
    /**
     * Static, so every instance and callback sees the same set. It only holds true values, because
     * unchecking deletes the key, which lets size() serve as the count of picks.
     */
    static SparseBooleanArray mChecked = new SparseBooleanArray();

    ViewPager vp ;
    Fragment_Selected fs;
    Gallery_Pick gp;
    private ArrayList<Integer> get_checked_paths;
    Intent get_intent;
    TextView tvl;
    /**
     * networkSize is a count passed in the "networkSize" extra that is added to the selection size
     * in the n/MAX_PICKS label.
     */
    int limiter,networkSize;

    final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
    Cursor imagecursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_picker);
        tvl = (TextView)findViewById(R.id.tvl);
        get_intent = getIntent();

        networkSize = 0;

        get_checked_paths = new ArrayList<Integer>();
        // A restore prefers the saved keys so that picks made before recreation survive; otherwise
        // the caller's list is used.
        if(savedInstanceState != null){
            get_checked_paths = savedInstanceState.getIntegerArrayList("store_checked");
            networkSize = savedInstanceState.getInt("netwrokSizeSaveInstance",0);

        }else{
            get_checked_paths = get_intent.getIntegerArrayListExtra("checked_paths");

            networkSize = get_intent.getIntExtra("networkSize",0);
        }
        // Entries are added to whatever mChecked already holds, since the static array lives on
        // until onDestroy clears it.
        for(int x = 0 ; x < get_checked_paths.size() ; x++){
            mChecked.put(get_checked_paths.get(x),true);
        }
        //Sending the selection to the selected-images fragment
        fs= new Fragment_Selected();
        if(fs != null) {
            Bundle b = send_data_to_sel_frag();
            ArrayList<String> uris = b.getStringArrayList("uris");
            ArrayList<Integer> checked_paths = b.getIntegerArrayList("checked_paths");

            fs.update(uris, checked_paths);
        }
        //Calculate limit of Selected Images
        limiter = get_checked_paths.size() + networkSize;


        tvl = (TextView)findViewById(R.id.tvl);
        tvl.setTypeface(MainActivity.latoBold);
        // The count is the number of passed-in keys plus networkSize: for example, 3 keys and
        // networkSize 2 show "5/" followed by Gallery_Pick.MAX_PICKS.
        tvl.setText(Integer.toString(limiter)+"/"+Gallery_Pick.MAX_PICKS+" Selected");

        TextView tvl2 = (TextView)findViewById(R.id.tvl2);
        tvl2.setTypeface(MainActivity.latoBold);

        tvl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_back();
            }
        });

        vp = (ViewPager)findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        Main_Adapter adapter = new Main_Adapter(fm);
        vp.setAdapter(adapter);
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        TabLayout.Tab tab1 = tabLayout.newTab();
        TabLayout.Tab tab2 = tabLayout.newTab();

        tab1.setText("All");
        tab2.setText("Selected");

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setBackgroundColor(Color.parseColor("#005588"));

        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        // Page swipes move the tab indicator, and the listener set next turns tab taps into page
        // changes, keeping the two in step.
        vp.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);
    }
    //Viewpager Adapter
    public class Main_Adapter extends FragmentStatePagerAdapter {
        public Main_Adapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 would get a plain Fragment, but getCount limits the
            // pager to these two.
            Fragment f = new Fragment();
            switch (position){
                case 0:
                    f = new Gallery_Pick();
                    break;
                case 1:
                    f = new Fragment_Selected();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        vp.setCurrentItem(tab.getPosition(), true);
        int position = tab.getPosition();

        switch (position){

            case 0:
                    break;
            case 1:
                break;
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        int position = tab.getPosition();

        // Whatever was stored, main_refresher is reset to false on every tab change, and commit
        // writes synchronously.
        final SharedPreferences preferences = getSharedPreferences("main_refresher_pre", MODE_PRIVATE);
        Boolean is_refresh_main = preferences.getBoolean("main_refresher", false);
        if(position == 1 ){
            if(is_refresh_main) {
                if(gp != null){
                }
            }
        }

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("main_refresher", false);
        preferencesEditor.commit();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void update_mchecked(int position , boolean isChecked) {

        if(isChecked){
            mChecked.put(position,isChecked);
        }else{
            mChecked.delete(position);
        }

        tvl.setText(Integer.toString(mChecked.size()+networkSize)+"/"+Gallery_Pick.MAX_PICKS+" Selected");
        //Fragment_Selected
        fs= new Fragment_Selected();
        if(fs != null) {
            Bundle b = send_data_to_sel_frag();
            ArrayList<String> uris = b.getStringArrayList("uris");
            ArrayList<Integer> checked_paths = b.getIntegerArrayList("checked_paths");

            fs.update(uris, checked_paths);
        }
    }

    public Bundle send_data_to_sel_frag(){

        // Re-queries all external images newest first on each call, so arrPath reflects the
        // current media store.
        imagecursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        this.count = imagecursor.getCount();
        ArrayList<String> uris = new ArrayList<>();
        //Used to send paths of checked images
        ArrayList<Integer> checked_paths = new ArrayList<>();

        arrPath = new String[this.count];

        for (int i = 0; i < this.count; i++) {
            imagecursor.moveToPosition(i);
            int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
            arrPath[i] = imagecursor.getString(dataColumnIndex);
        }
        imagecursor.close();

        for(int s = 0 ; s < Main_Picker.mChecked.size() ; s++){
           // Keys are one-based relative to the cursor, so key 1 maps to arrPath[0]. keyAt walks
           // keys in ascending order, so uris and checked_paths stay parallel and sorted by key.
           uris.add(arrPath[Main_Picker.mChecked.keyAt(s)-1]);
            checked_paths.add(Main_Picker.mChecked.keyAt(s));
        }
        Bundle bnd = new Bundle();
        bnd.putStringArrayList("uris",uris);
        bnd.putIntegerArrayList("checked_paths",checked_paths);

        return bnd;

    }

    @Override
    public void update_onresult() {

        // Shifts every key up by one, so keys 1 and 4 become 2 and 5. This keeps the selection on
        // the same images when the newest-first list has gained one row at its front.
        int[] save_check_bfCam = new int[mChecked.size()];
        for (int s = 0; s < mChecked.size();s++){
            save_check_bfCam[s] = mChecked.keyAt(s) + 1;
        }
        // The old keys are copied out first because shifting in place would collide: moving key 1
        // to 2 would overwrite an existing key 2 before it is shifted.
        mChecked.clear();
        for (int x :save_check_bfCam){
            mChecked.put(x,true);
        }

        fs= new Fragment_Selected();
        if(fs != null) {
            Bundle b = send_data_to_sel_frag();
            ArrayList<String> uris = b.getStringArrayList("uris");
            ArrayList<Integer> checked_paths = b.getIntegerArrayList("checked_paths");

            fs.update(uris, checked_paths);
        }

    }

    /**
     * Drops one image from the selection. It deletes the key, recounts the label, and asks a
     * Gallery_Pick's remover to clear the same position.
     */
    public  void remove_image(int position){
        //Update position
        mChecked.delete(position);
        tvl.setText(Integer.toString(mChecked.size()+networkSize)+"/"+Gallery_Pick.MAX_PICKS+" Selected");

        gp = new Gallery_Pick();
        if (gp != null){
            gp.remover(position);
        }
    }
    /**
     * Receives the selected paths and their keys as parallel lists, the shape
     * send_data_to_sel_frag builds.
     */
    public interface Updateable{
        public abstract void update(ArrayList<String> uris, ArrayList<Integer> checked_paths);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, so the caller receives the selection on
        // back as well as from the tvl2 button.
        send_back();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Stored under the same keys that onCreate reads when restoring.
        ArrayList<Integer> store_checked = new ArrayList<>();
        for (int s = 0 ; s < mChecked.size(); s++){
           store_checked.add( mChecked.keyAt(s));
        }
        outState.putIntegerArrayList("store_checked",store_checked);
        outState.putInt("netwrokSizeSaveInstance",networkSize);
        super.onSaveInstanceState(outState);
    }

    public void send_back(){

        // Uses the same query and key-to-path mapping as send_data_to_sel_frag, where key k
        // returns arrPath[k-1].
        imagecursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        this.count = imagecursor.getCount();
        arrPath = new String[this.count];
        for (int i = 0; i < this.count; i++) {
            imagecursor.moveToPosition(i);
            int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
            arrPath[i] = imagecursor.getString(dataColumnIndex);
        }
        imagecursor.close();

        Intent i = new Intent();
        ArrayList<String> uris = new ArrayList<>();
        //Used to send paths of checked images
        ArrayList<Integer> checked_paths = new ArrayList<>();
        for(int s = 0 ; s < mChecked.size() ; s++) {
            uris.add(arrPath[mChecked.keyAt(s) - 1]);
            checked_paths.add(mChecked.keyAt(s));
        }
        i.putStringArrayListExtra("uris", uris);
        i.putIntegerArrayListExtra("checked_paths",checked_paths);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing here keeps the static selection from carrying into the next picker, which would
        // otherwise start with these keys plus its own.
        mChecked.clear();
        super.onDestroy();
    }
}
