/*
 * Keeps the picked images' file paths and their grid keys in two parallel static lists, which
 * update replaces with copies, and shows the paths in a grid. A Remove button tells Main_Picker
 * the key and then drops the entry from both lists. The static shownAdapter ties update calls to
 * whichever instance currently has a view, and an instance clears it only while it is still its
 * own.
 */
package com.zenledor.agribusiness;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Tab "Selected" of Main_Picker: the picked images, each with a Remove button.
 * Main_Picker calls update() on a new instance, so the lists are static and the grid on screen
 * is refreshed through shownAdapter.
 */
public class Fragment_Selected extends Fragment implements Main_Picker.Updateable {

    static ArrayList<String> uris = new ArrayList<>();
    /**
     * Parallel to uris: index i holds the key of uris[i], and both lists must keep the same length
     * and order.
     */
    static ArrayList<Integer> checked_paths = new ArrayList<>();
    static SelectedAdapter shownAdapter;

    private SelectedAdapter adapter;

    @Override
    public void update(ArrayList<String> uris, ArrayList<Integer> checked_paths) {
        // Copies, so later changes to the caller's lists do not show here, and removals here do
        // not touch the caller's lists.
        Fragment_Selected.uris = new ArrayList<>(uris);
        Fragment_Selected.checked_paths = new ArrayList<>(checked_paths);
        if (shownAdapter != null) {
            shownAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selected, container, false);
        adapter = new SelectedAdapter();
        shownAdapter = adapter;
        GridView grid = (GridView) view.findViewById(R.id.selected_grid);
        grid.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the shared reference only if no newer instance has replaced it meanwhile.
        if (shownAdapter == adapter) {
            shownAdapter = null;
        }
        super.onDestroyView();
    }

    class SelectedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return uris.size();
        }

        @Override
        public Object getItem(int position) {
            return uris.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the picked image's grid key, not its index in this list.
            return checked_paths.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_item, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.selected_image);
            Glide.with(parent.getContext()).load(new File(uris.get(position))).centerCrop().into(image);
            convertView.findViewById(R.id.selected_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main_Picker) getActivity()).remove_image(checked_paths.get(position));
                    uris.remove(position);
                    checked_paths.remove(position);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}
