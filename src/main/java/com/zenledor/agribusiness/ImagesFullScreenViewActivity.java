/*
 * Shows ad images full screen in a swipeable pager. It reads a JSON list of AdsFiles from the
 * "images_paths" extra, keeps only each file path and hands the paths to FullScreenImageAdapter,
 * then opens the page given by the "position" extra.
 */
package com.zenledor.agribusiness;

import adapter.FullScreenImageAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import model.AdsFiles;

public class ImagesFullScreenViewActivity extends Activity{

    private FullScreenImageAdapter adapter;
    private ViewPager viewPager;;
    ArrayList<String> imagesPaths;

    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.problem_images_view_pager);

        viewPager = (ViewPager) findViewById(R.id.pager);

        gson = new Gson();

        imagesPaths = new ArrayList<>();

        // The TypeToken keeps the ArrayList<AdsFiles> element type, which Java erases at runtime,
        // so Gson builds AdsFiles objects rather than generic maps.
        Type adsFilesListType = new TypeToken<ArrayList<AdsFiles>>() {}.getType();

        ArrayList<AdsFiles> adsFilesArrayList = gson.fromJson(getIntent().getStringExtra("images_paths"), adsFilesListType);

        for (int i=0; i<adsFilesArrayList.size(); i++){
            imagesPaths.add(adsFilesArrayList.get(i).getFile_path());
        }


        adapter = new FullScreenImageAdapter(ImagesFullScreenViewActivity.this,
                imagesPaths);

        viewPager.setAdapter(adapter);

        // displaying selected image first
        viewPager.setCurrentItem(getIntent().getIntExtra("position",0));
    }

}
