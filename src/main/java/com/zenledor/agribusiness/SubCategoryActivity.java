/*
 * Shows the sub-categories of one category, whose name and id arrive as the "catName" and "catId"
 * intent extras, loaded by a form POST and reloaded by swipe-to-refresh. Tapping a row or the "All
 * in" header writes the choice into static AppConfig fields, resets the price and location
 * filters, and finishes with RESULT_OK, so the caller reads the selection from AppConfig rather
 * than from a result Intent. The fetched rows live in a static list that both the adapter and the
 * row click listener read. A loading dialog covers only the first load, while swipe refreshes rely
 * on the refresh spinner.
 */
package com.zenledor.agribusiness;

import adapter.subCategoryListAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppConfig;
import app.AppController;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.Sub_Categories;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCategoryActivity extends AppCompatActivity {

  private TextView tvCatTitle, tvAllIn;
  private ProgressDialog pDialog;
  /**
   * Replaced with a new list on every successful response; the row click listener indexes into it
   * by position, which lines up because the adapter is built from the same list.
   */
  private static ArrayList<Sub_Categories> sub_categoriesList;
  private ListView lvSubCategoryName;
  private subCategoryListAdapter adapter;
  private ImageView ivSubCatBack;
  String catName = "", catId = "";
  SwipeRefreshLayout swipeRefreshLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sub_category);
    // Both extras are read once here and reused for every fetch, refresh and selection made on
    // this screen.
    catName = getIntent().getStringExtra("catName");
    catId = getIntent().getStringExtra("catId");

    lvSubCategoryName = (ListView) findViewById(R.id.lvSubCat);
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
    ivSubCatBack = (ImageView) findViewById(R.id.ivSubCatBack);
    ivSubCatBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right,
            R.anim.anim_slide_out_right);
      }
    });

    tvCatTitle = (TextView) findViewById(R.id.tvCatTitle);
    tvAllIn = (TextView) findViewById(R.id.tvAllIn);

    tvCatTitle.setText(catName);
    tvAllIn.setText("All in " + catName);

    tvCatTitle.setTypeface(MainActivity.osSemiBold);
    tvAllIn.setTypeface(MainActivity.osSemiBold);
    get_SubCategories(catId, catName);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // A refresh re-sends the same request with the same category id and rebuilds the whole
        // list.
        get_SubCategories(catId, catName);
      }
    });

    tvAllIn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Choosing "All in" selects the whole category: the sub-category fields are blanked, and
        // price, country and city are reset to empty, with radius set to "500000" and filtering
        // turned off.
        AppConfig.CategoryId = catId;
        AppConfig.CategoryName = catName;
        AppConfig.Sub_CategoryId = "";
        AppConfig.Sub_CategoryName = "";
        AppConfig.min_price = "";
        AppConfig.max_price = "";
        AppConfig.radius = "500000";
        AppConfig.country_id = "";
        AppConfig.city_id = "";
        AppConfig.isFiltering = false;
        // No data Intent is attached; the caller gets only the result code and reads the choice
        // from AppConfig.
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right,
            R.anim.anim_slide_out_right);
      }
    });
  }

  private void get_SubCategories(final String catId, final String catName) {

    String tag_string_req = "req_get_sub_categories";

    // A new dialog is built on each call and the field now points to it, so hideDialog dismisses
    // the dialog of the latest request.
    pDialog = new ProgressDialog(this);
    pDialog.setCancelable(false);
    pDialog.setMessage("Loading...");
    // During a swipe refresh the spinner already shows progress, so the modal dialog is skipped;
    // on the first load the spinner is idle and the dialog shows.
    if (!swipeRefreshLayout.isRefreshing()) {
      showDialog();
    }

    StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_GET_SUB_CATEGORIES,
        new Response.Listener<String>() {

          @Override public void onResponse(String response) {

            hideDialog();
            try {
              JSONObject jObj = new JSONObject(response);
              // The status is read as a double, so both 200 and 200.0 count as success; any other
              // value shows the server's "status_message" as a toast and leaves the list as it
              // was.
              if (jObj.getDouble("status_code") == 200) {
                // A fresh list on each success means repeated refreshes never append duplicate
                // rows.
                sub_categoriesList = new ArrayList<>();
                Sub_Categories categories;
                JSONArray innerElem = jObj.getJSONArray("data");
                // With an empty "data" array the ListView gets an empty adapter, so no old row is
                // left to tap.
                if (innerElem.length() != 0) {
                  for (int i = 0; i < innerElem.length(); i++) {
                    JSONObject vr = innerElem.getJSONObject(i);
                    categories = new Sub_Categories();
                    categories.setSubCategory_id(vr.getInt("sub_category_id"));
                    categories.setSubCategory_name(vr.getString("sub_category_name"));
                    categories.setIcon_Path(vr.getString("sub_category_image"));
                    categories.setTotal_ads(vr.getInt("total_ads"));
                    sub_categoriesList.add(categories);
                  }
                  lvSubCategoryName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                      AppConfig.CategoryId = catId;
                      AppConfig.CategoryName = catName;
                      AppConfig.Sub_CategoryId =
                          String.valueOf(sub_categoriesList.get(position).getSubCategory_id());
                      AppConfig.Sub_CategoryName =
                          String.valueOf(sub_categoriesList.get(position).getSubCategory_name());
                      AppConfig.min_price = "";
                      AppConfig.max_price = "";
                      AppConfig.radius = "500000";
                      AppConfig.country_id = "";
                      AppConfig.city_id = "";
                      AppConfig.isFiltering = false;
                      setResult(Activity.RESULT_OK);
                      finish();
                      overridePendingTransition(R.anim.anim_slide_in_right,
                          R.anim.anim_slide_out_right);
                    }
                  });
                }
                // The adapter is rebuilt on each success instead of being updated in place.
                adapter = new subCategoryListAdapter(SubCategoryActivity.this,
                    R.layout.subcat_list_layout, sub_categoriesList);
                lvSubCategoryName.setAdapter(adapter);
              } else {
                String errorMsg = jObj.getString("status_message");
                Toast.makeText(SubCategoryActivity.this, errorMsg, Toast.LENGTH_LONG).show();
              }
            } catch (JSONException e) {
              // A malformed body is only logged; the spinner is still stopped below.
              e.printStackTrace();
            }

            // Reached after a success, a non-200 status or a parse failure, so the refresh spinner
            // always stops once a response arrives.
            swipeRefreshLayout.setRefreshing(false);
          }
        }, new Response.ErrorListener() {

      @Override public void onErrorResponse(VolleyError error) {
        if (error != null) {
          // MainActivity.getError turns the Volley error into the message shown in the centred
          // toast.
          String errorMessage = MainActivity.getError(error);
          Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }
        // Both indicators are cleared because either one may be showing, depending on whether the
        // request came from a swipe.
        hideDialog();
        swipeRefreshLayout.setRefreshing(false);
      }
    }) {

      @Override protected Map<String, String> getParams() {
        // Posting params to sub categories url
        Map<String, String> params = new HashMap<String, String>();
        // Only the category id is posted; catName is used only on the device.
        params.put("category_id", String.valueOf(catId));

        return params;
      }

      @Override public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        // Declares a form-encoded body, matching the key/value pairs from getParams.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
      }
    };

    // Each attempt gets a 15-second timeout, with Volley's default retry count and backoff
    // multiplier.
    strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
  }

  private void showDialog() {
    // The isShowing checks make repeated show or hide calls harmless.
    if (!pDialog.isShowing()) pDialog.show();
  }

  private void hideDialog() {
    if (pDialog.isShowing()) pDialog.dismiss();
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    // Back uses the same slide-out animation as the back arrow and the selection paths.
    overridePendingTransition(R.anim.anim_slide_in_right,
        R.anim.anim_slide_out_right);
  }
}
