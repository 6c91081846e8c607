/*
 * Lists every image in external MediaStore storage, newest first, behind a camera tile, and lets
 * the user check up to MAX_PICKS of them. Each check or uncheck goes to the host through
 * Main_Updater.update_mchecked, and the boxes read their state back from Main_Picker.mChecked. The
 * camera tile inserts an empty MediaStore row for the camera app to write into. On success the
 * host shifts its keys and the grid reloads; on cancel or failure the row is deleted. cameraUri is
 * kept in the saved state so a result can still be handled after the fragment is re-created.
 */
package com.zenledor.agribusiness;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Tab "All" of Main_Picker: the device's images newest first, with a camera tile at position 0.
 * Grid position p >= 1 shows image p - 1, so p is also its key in Main_Picker.mChecked.
 */
public class Gallery_Pick extends Fragment {

    /**
     * Request code that onActivityResult checks to pick out the camera's result.
     */
    public static final int REQUEST_CAMERA = 4100;
    /**
     * The limit covers gallery picks plus the host's networkSize together.
     */
    static final int MAX_PICKS = 8;

    /** Adapter of the grid on screen; remover() runs on a new instance, so it goes through this. */
    static GalleryAdapter shownAdapter;

    final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
    private final ArrayList<String> paths = new ArrayList<>();
    private GalleryAdapter adapter;
    /**
     * Content URI of the row waiting for a photo; null when no capture is pending.
     */
    private Uri cameraUri;

    /**
     * The host activity must implement this, since the grid casts getActivity() to it.
     */
    public interface Main_Updater {
        void update_mchecked(int position, boolean isChecked);
        void update_onresult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_pick, container, false);
        if (savedInstanceState != null) {
            // Restores the pending row after re-creation, so the result can still keep or delete
            // it.
            cameraUri = savedInstanceState.getParcelable("camera_uri");
        }
        load_paths();
        adapter = new GalleryAdapter();
        shownAdapter = adapter;
        GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
        grid.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (shownAdapter == adapter) {
            shownAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_uri", cameraUri);
    }

    // Same query and order as Main_Picker, so grid position p is its key p.
    private void load_paths() {
        paths.clear();
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With a null cursor, paths stays empty and the grid shows only the camera tile.
        if (cursor == null) {
            return;
        }
        int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(dataColumnIndex));
        }
        cursor.close();
    }

    /**
     * Checked keys plus the host's networkSize; for example 5 checked and 3 counted by the host
     * make 8, which is already the limit. Without a Main_Picker host, only mChecked counts.
     */
    private int picked_count() {
        int networkSize = 0;
        if (getActivity() instanceof Main_Picker) {
            networkSize = ((Main_Picker) getActivity()).networkSize;
        }
        return Main_Picker.mChecked.size() + networkSize;
    }

    /**
     * The photo's row is inserted first, so it is the newest image once the camera has written it.
     */
    private void open_camera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cameraUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (cameraUri == null) {
            Toast.makeText(getActivity(), "Unable to create a photo", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // No app can take the photo, so the empty row is deleted rather than left in the
            // store.
            drop_camera_row();
            Toast.makeText(getActivity(), "No camera app found", Toast.LENGTH_SHORT).show();
        }
    }

    private void drop_camera_row() {
        if (cameraUri != null) {
            getActivity().getContentResolver().delete(cameraUri, null, null);
            cameraUri = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // A cancelled or failed capture leaves an empty row, which is deleted here.
        if (resultCode != Activity.RESULT_OK) {
            drop_camera_row();
            return;
        }
        // Cleared first so that a later drop_camera_row cannot delete the photo just kept.
        cameraUri = null;
        // The new photo is key 1 now: shift the picks, then show the grid in the new order.
        ((Main_Updater) getActivity()).update_onresult();
        // Reloaded after the host has shifted its keys, so each grid position matches its key
        // again.
        load_paths();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws the grid on screen without the position, which Main_Picker.remove_image has just
     * dropped from mChecked; it calls this on a new instance.
     */
    public void remover(int position) {
        // The shown adapter re-reads mChecked for every visible box; nothing happens when no grid
        // is on screen.
        if (shownAdapter != null) {
            shownAdapter.notifyDataSetChanged();
        }
    }

    class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell for the camera tile: 10 images give 11 cells.
            return paths.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The camera tile has no item; position 3 maps to paths.get(2).
            return position == 0 ? null : paths.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The id is the grid position, which is also the key in mChecked.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_pick_item, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.gallery_image);
            final CheckBox check = (CheckBox) convertView.findViewById(R.id.gallery_check);
            convertView.findViewById(R.id.gallery_label).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            if (position == 0) {
                // Stops any Glide load still pending on a recycled view, so it cannot overwrite
                // the camera icon.
                Glide.clear(image);
                image.setImageResource(R.drawable.ic_camera);
                check.setVisibility(View.GONE);
                // A recycled image cell may still carry a checkbox listener, which is removed
                // here.
                check.setOnClickListener(null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open_camera();
                    }
                });
                return convertView;
            }

            Glide.with(parent.getContext()).load(new File(paths.get(position - 1))).centerCrop().into(image);
            check.setVisibility(View.VISIBLE);
            // A key missing from mChecked reads as unchecked.
            check.setChecked(Main_Picker.mChecked.get(position, false));
            // A click has already toggled the box when the listener runs.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = check.isChecked();
                    // Only checking is limited; unchecking always goes through. With 8 already
                    // counted, a ninth check is undone here, and the host is not told.
                    if (isChecked && picked_count() >= MAX_PICKS) {
                        check.setChecked(false);
                        Toast.makeText(getActivity(), "You can select only " + MAX_PICKS + " images", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((Main_Updater) getActivity()).update_mchecked(position, isChecked);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick toggles the box and then runs its listener, so tapping the cell
                    // goes through the same limit check.
                    check.performClick();
                }
            });
            return convertView;
        }
    }
}
