/*
 * Fetches the categories with a POST each time the view is created, shows them through a
 * categoryListAdapter, and starts SubCategoryActivity with the tapped category's name and id. When
 * that activity returns RESULT_OK, the fragment puts AllAdsFragment in the container and adds the
 * change to the back stack. A non-cancelable progress dialog covers each fetch until a callback
 * dismisses it.
 */
package com.zenledor.agribusiness;

import adapter.categoryListAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import model.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the server's categories; a tap lets SubCategoryActivity pick what to browse, and its
 * choice, left in AppConfig, is shown in AllAdsFragment.
 */
public class HomeFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code that onActivityResult checks for the subcategory screen's result.
     */
    private static final int REQUEST_SUB_CATEGORY = 1;

    private ListView lvCategories;
    /**
     * Null until the first successful response; the tap listener indexes it by list position,
     * which matches because the adapter is built from this same list.
     */
    private ArrayList<Category> categoryList;
    private ProgressDialog pDialog;
    private OnFragmentInteractionListener mListener;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        lvCategories = (ListView) rootView.findViewById(R.id.lvCategories);
        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so only a request callback closes it.
        pDialog.setCancelable(false);
        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SubCategoryActivity.class);
                intent.putExtra("catName", categoryList.get(position).getCategory_Name());
                // The id goes as a string extra, so 7 is sent as "7".
                intent.putExtra("catId", String.valueOf(categoryList.get(position).getCategory_id()));
                startActivityForResult(intent, REQUEST_SUB_CATEGORY);
            }
        });
        // Runs on every view creation, so coming back from the back stack reloads the list.
        getCategories();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as Back from SubCategoryActivity, keeps this list on screen.
        if (requestCode == REQUEST_SUB_CATEGORY && resultCode == Activity.RESULT_OK)
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AllAdsFragment.newInstance("", ""), "AllAdsFragment")
                    .addToBackStack(null).commit();
    }

    private void getCategories() {
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_GET_CATEGORIES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before the isAdded check, so the dialog closes even if the fragment
                // has left its activity.
                pDialog.dismiss();
                // After detaching, getActivity is null and the list view is no longer shown, so
                // the reply is ignored.
                if (!isAdded())
                    return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getDouble matches 200 written as an integer or a decimal; any other code
                    // shows the server's status_message.
                    if (jObj.getDouble("status_code") == 200) {
                        // Each successful reply builds a new list and a new adapter around it.
                        categoryList = new ArrayList<>();
                        JSONArray innerElem = jObj.getJSONArray("data");
                        for (int i = 0; i < innerElem.length(); i++) {
                            JSONObject vr = innerElem.getJSONObject(i);
                            Category category = new Category();
                            category.setCategory_id(vr.getInt("category_id"));
                            category.setCategory_Name(vr.getString("category_name"));
                            category.setIcon_Path(vr.getString("category_image"));
                            category.setTotal_Count(vr.getInt("total_ads"));
                            categoryList.add(category);
                        }
                        lvCategories.setAdapter(new categoryListAdapter(getActivity(), R.layout.category_list_layout, categoryList));
                    } else {
                        Toast.makeText(getActivity(), jObj.getString("status_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply or missing key is only logged, and setAdapter is then not
                    // reached for this reply.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                if (!isAdded())
                    return;
                // The text depends on the kind of Volley error, through MainActivity.getError.
                Toast toast = Toast.makeText(getActivity(), MainActivity.getError(error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        // 15-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag marks this screen's request in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, "req_get_categories");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no reference to the departed activity is kept.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
