/*
 * Builds the ad form, fills its category spinner from the server when the view is created, and
 * fills the sub-category spinner each time a real category is picked. The map and photo pickers
 * are started for a result. Their answers arrive in onActivityResult, which stores the point and
 * the photo paths in fields that the submit step reads later. Submitting first runs the input
 * checks in order, then starts SubmitAsynk: its background step builds a FileUploader request, and
 * its result step parses the reply and, on success, switches the container to the ads list. One
 * ProgressDialog is shared by the list loads and the upload.
 */
package com.zenledor.agribusiness;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zenledor.agribusiness.helper.FileUploader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad form: title, category and sub-category from the server's lists, price range, place name,
 * a map point from LocationActivity and up to 8 photos from Main_Picker, posted multipart.
 */
public class SubmitAdsFragment extends Fragment {
    /**
     * Request codes that onActivityResult uses to tell the map answer from the photo answer.
     */
    private static final int REQUEST_MAP = 1, REQUEST_PHOTOS = 2;

    private EditText etTitle, etMinPrice, etMaxPrice, etLocation;
    private Spinner spCategory, spSubCategory;
    private Button btnMap;
    private TextView tvPhotos;
    private ProgressDialog pDialog;
    /** The ids of the spinners' items; the categories start with "Select category" (id 0). */
    private final ArrayList<Integer> categoryIds = new ArrayList<>(), subCategoryIds = new ArrayList<>();
    /** The category whose sub-categories are shown or loading. */
    private String subCategoriesOf;
    /**
     * Both still at 0 means no point was picked, and the submit check rejects the form in that
     * case. The same values are sent to the map screen as its starting point.
     */
    private double lat = 0, lng = 0;
    /**
     * Paths of the picked photos, each sent as one files[] part. checked_paths is passed back to
     * the picker on its next start, exactly as the picker last returned it.
     */
    private ArrayList<String> uris = new ArrayList<>();
    private ArrayList<Integer> checked_paths = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_ads, container, false);
        etTitle = (EditText) rootView.findViewById(R.id.etTitle);
        etMinPrice = (EditText) rootView.findViewById(R.id.etMinPrice);
        etMaxPrice = (EditText) rootView.findViewById(R.id.etMaxPrice);
        etLocation = (EditText) rootView.findViewById(R.id.etLocation);
        spCategory = (Spinner) rootView.findViewById(R.id.spCategory);
        spSubCategory = (Spinner) rootView.findViewById(R.id.spSubCategory);
        btnMap = (Button) rootView.findViewById(R.id.btnMap);
        tvPhotos = (TextView) rootView.findViewById(R.id.tvPhotos);
        // Not cancelable, so the form can't be used while a list loads or the ad uploads. Each
        // request that shows it dismisses it in both its success and its error callback.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner may report the same pick twice; a second load would reset the sub-category.
                if (String.valueOf(categoryIds.get(position)).equals(subCategoriesOf))
                    return;
                // The pick is recorded before loading, so getList can drop a late reply that
                // belongs to an earlier category.
                subCategoriesOf = String.valueOf(categoryIds.get(position));
                // The sub-category list is emptied at once, so an old category's sub-category
                // can't be sent. With no items, the spinner's position is -1, which uploadFile
                // sends as an empty id.
                subCategoryIds.clear();
                fillSpinner(spSubCategory, new ArrayList<String>());
                // Position 0 is the "Select category" placeholder, which has no sub-categories to
                // load.
                if (position > 0)
                    getList(AppConfig.URL_GET_SUB_CATEGORIES, subCategoriesOf);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationActivity.class);
                // The current point goes under the same keys that onActivityResult reads back.
                intent.putExtra("lats", lat);
                intent.putExtra("long", lng);
                startActivityForResult(intent, REQUEST_MAP);
            }
        });
        rootView.findViewById(R.id.btnPhotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Main_Picker.class);
                intent.putIntegerArrayListExtra("checked_paths", checked_paths);
                intent.putExtra("networkSize", 0);
                startActivityForResult(intent, REQUEST_PHOTOS);
            }
        });
        rootView.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getActivity());
                // Only the first failing check is reported.
                if (etTitle.getText().toString().trim().length() == 0)
                    toast("Enter title!");
                else if (spCategory.getSelectedItemPosition() <= 0)
                    toast("Select category!");
                else if (price(etMinPrice) < 0)
                    toast("Enter min price!");
                else if (price(etMaxPrice) < 0)
                    toast("Enter max price!");
                else if (price(etMaxPrice) < price(etMinPrice))
                    toast("Max price should not be less than min price");
                else if (etLocation.getText().toString().trim().length() == 0)
                    toast("Enter location!");
                else if (lat == 0 && lng == 0)
                    toast("Pick a point on the map!");
                else
                    new SubmitAsynk().execute();
            }
        });
        // Categories load once per view creation. The sub-category list waits for a pick in the
        // category spinner.
        getList(AppConfig.URL_GET_CATEGORIES, null);
        return rootView;
    }

    /** The field's number, or -1 when it is empty or not a number. */
    private static double price(EditText et) {
        // Input is trimmed first, so " 12.5 " gives 12.5. A typed negative number such as -5 also
        // comes back below 0 and fails the submit checks, just like an empty field. Equal prices,
        // such as 50 and 50, pass the max-versus-min check.
        try {
            return Double.parseDouble(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void toast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    private void fillSpinner(Spinner spinner, ArrayList<String> names) {
        // A new adapter each time replaces the whole list, so passing an empty list empties the
        // spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /** Loads the categories (catId null) or the sub-categories of catId into their spinner. */
    private void getList(String url, final String catId) {
        // The same dialog as the upload. It is dismissed first in both callbacks below.
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                // The reply is dropped if the fragment is gone, or if it holds sub-categories of a
                // category that is no longer picked. For example, picking 5 and then quickly 7
                // makes the reply for 5 arrive while subCategoriesOf is "7", so it is ignored.
                if (!isAdded() || catId != null && !catId.equals(subCategoriesOf))
                    return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // status_code is read as a number and compared with 200. Any other code shows
                    // the server's status_message instead.
                    if (jObj.getDouble("status_code") == 200) {
                        // Both lists share one loop. Fields are category_id and category_name for
                        // the categories, and sub_category_id and sub_category_name for the
                        // sub-categories.
                        String key = catId == null ? "category_" : "sub_category_";
                        ArrayList<Integer> ids = catId == null ? categoryIds : subCategoryIds;
                        ArrayList<String> names = new ArrayList<>();
                        ids.clear();
                        // Only the category list gets the placeholder, at index 0 with id 0, so
                        // spinner positions and ids stay aligned. With categories 5 and 7, ids
                        // becomes [0, 5, 7], and position 1 posts 5.
                        if (catId == null) {
                            ids.add(0);
                            names.add("Select category");
                        }
                        JSONArray data = jObj.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            ids.add(data.getJSONObject(i).getInt(key + "id"));
                            names.add(data.getJSONObject(i).getString(key + "name"));
                        }
                        fillSpinner(catId == null ? spCategory : spSubCategory, names);
                    } else {
                        toast(jObj.getString("status_message"));
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the spinner keeps what it showed
                    // before.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // A Toast needs the fragment's activity, which is gone once the fragment is
                // detached.
                if (isAdded())
                    toast(MainActivity.getError(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The category list posts no fields. The sub-category list posts the picked
                // category_id.
                if (catId != null)
                    params.put("category_id", catId);
                return params;
            }
        };
        // 15-second timeout, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "req_submit_ad_lists");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without data, leaves the earlier point and photos in
        // place.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_MAP) {
            lat = data.getDoubleExtra("lats", 0);
            lng = data.getDoubleExtra("long", 0);
            // Shows the point to five decimals, so 12.3456789 becomes 12.34568.
            btnMap.setText(String.format("%.5f, %.5f", lat, lng));
        } else if (requestCode == REQUEST_PHOTOS) {
            // Replaces the previous photo set rather than adding to it.
            uris = data.getStringArrayListExtra("uris");
            checked_paths = data.getIntegerArrayListExtra("checked_paths");
            tvPhotos.setText(uris.size() + " photos picked");
        }
    }

    private class SubmitAsynk extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            pDialog.setMessage("Submitting ...");
            pDialog.show();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return uploadFile();
        }

        @Override
        protected void onPostExecute(List<String> response) {
            pDialog.dismiss();
            // The fragment may have been removed during the upload. In that case there is no toast
            // and no transaction.
            if (!isAdded())
                return;
            // null comes from uploadFile when the upload threw an IOException, which includes a
            // reply status other than 200.
            if (response == null) {
                toast("Connection error");
                return;
            }
            try {
                // Only the first line of the reply is parsed as the JSON answer.
                JSONObject jsonObject = new JSONObject(response.get(0));
                if (jsonObject.getDouble("status_code") == 200) {
                    toast("Ad submitted");
                    // Clears the shared category filter and the filtering flag before the ads list
                    // replaces this form.
                    AppConfig.CategoryId = "";
                    AppConfig.Sub_CategoryId = "";
                    AppConfig.isFiltering = false;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, AllAdsFragment.newInstance("", "")).commit();
                } else {
                    toast(jsonObject.getString("status_message"));
                }
            } catch (JSONException e) {
                toast("Something went wrong. please try again later!");
            }
        }
    }

    /** Posts the form and the picked photos; returns the reply's lines, or null on an IOException. */
    private List<String> uploadFile() {
        List<String> response = null;
        try {
            // Runs on the AsyncTask's background thread. The user's id, session and token come
            // from MainActivity.uas.
            FileUploader params = new FileUploader(AppConfig.URL_SUBMIT_AD, "UTF-8");
            params.addFormField("user_id", String.valueOf(MainActivity.uas.getUser_id()));
            params.addFormField("session_id", String.valueOf(MainActivity.uas.getSession_id()));
            params.addFormField("token", MainActivity.uas.getToken());
            params.addFormField("title", etTitle.getText().toString().trim());
            // Ids are read by spinner position from the lists filled in getList. The submit check
            // already ensured a real category, at position above 0, is selected.
            params.addFormField("category_id", String.valueOf(categoryIds.get(spCategory.getSelectedItemPosition())));
            int sub = spSubCategory.getSelectedItemPosition();
            // -1 means the sub-category spinner has no items, and then an empty id is sent.
            params.addFormField("sub_category_id", sub < 0 ? "" : String.valueOf(subCategoryIds.get(sub)));
            // Prices are sent as Java doubles, so a typed 50 is posted as "50.0".
            params.addFormField("min_price", String.valueOf(price(etMinPrice)));
            params.addFormField("max_price", String.valueOf(price(etMaxPrice)));
            params.addFormField("location", etLocation.getText().toString().trim());
            params.addFormField("latitude", String.valueOf(lat));
            params.addFormField("longitude", String.valueOf(lng));
            // Adds one part per picked path, in the order the picker returned them. With no
            // photos, the ad is posted without file parts.
            for (String path : uris)
                params.addFilePart("files[]", new File(path));
            // finish() sends the body and reads the reply. A non-200 status throws, so the method
            // returns null.
            response = params.finish();
        } catch (IOException ex) {
            System.err.println(ex);
        }
        return response;
    }

    /**
     * Hides the soft keyboard from whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a fresh View stands in so the call below still has a view to take
        // a token from.
        if (view == null)
            view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
