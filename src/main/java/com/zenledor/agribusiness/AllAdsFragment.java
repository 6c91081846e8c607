/*
 * Shows a paged, pull-to-refresh list of ads fetched from the ads endpoint with Volley, either
 * unfiltered or with the filter settings held in AppConfig. getAds and sendFilterRequest each
 * fetch a first page, replace the shared static adsList and bind a new All_Ads_ListView_Adapter to
 * it. When the adapter draws its last row it adds one to pageNumber and calls loadMoreAds, which
 * appends the next page to that same list and notifies the adapter. The list, page number, root
 * view, progress dialog and refresh layout are static, so they outlive a single fragment instance
 * until onDestroy clears the list and view. Each row loads a circular thumbnail with Glide and, on
 * a tap, writes the chosen ad into AppConfig and opens an ad detail or chat fragment, while static
 * helpers turn a date string into a "Today" or "N days ago" label.
 */
package com.zenledor.agribusiness;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import model.Ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state here is static and so shared by every instance of the fragment: a new instance reuses
 * the cached list, page number and inflated view left by the previous one until onDestroy runs.
 */
public class AllAdsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Page last asked of the server, starting at 1. A first load or refresh resets it to 1,
     * reaching the last row adds one before loadMoreAds sends it, and a failed or empty next page
     * takes that one back.
     */
    public static int pageNumber = 1;
    private static final String TAG = "Browse Ads Activity";
    ListView lv_all;
    /**
     * Adapter over adsList; loadMoreAds calls notifyDataSetChanged on it after appending, so it
     * must be the adapter built on the current list.
     */
    All_Ads_ListView_Adapter _All_Ads_ListView_Adapter;
    /**
     * Ads shown in the list, kept across view recreation. getAds and sendFilterRequest replace it
     * with a new list, loadMoreAds appends to it, and onDestroy sets it to null so the next view
     * fetches page 1 again; loadMoreAds compares its identity to spot stale replies.
     */
    private static ArrayList<Ads> adsList;
    /**
     * Blocking loading dialog for first-page fetches, made non-cancelable in onCreateView.
     */
    private static ProgressDialog pDialog;
    /**
     * Pull-to-refresh container; while its own spinner runs, the first-page fetches do not show
     * the progress dialog as well.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    private String mParam1;
    private String mParam2;
    /**
     * Host activity callback, set in onAttach and cleared in onDetach, so onButtonPressed does
     * nothing while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Inflated layout reused across fragment instances; onCreateView sets everything up only while
     * it is null.
     */
    private static View rootView;
    /**
     * Set while a next-page request is out, so drawing the last row again asks for no further page.
     * A new first page clears it.
     */
    private boolean isLoadingMore;

    public AllAdsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AllAdsFragment.
     */
    public static AllAdsFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle, which the system keeps when it recreates
        // the fragment, and onCreate reads them back.
        AllAdsFragment fragment = new AllAdsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the empty constructor instead of
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(rootView==null)
        {
            // Inflation and setup run only on the first creation after onDestroy; otherwise the
            // existing rootView is returned as it is, with its list and refresh listener already
            // set.
            rootView = inflater.inflate(R.layout.fragment_all_ads, container, false);
            lv_all = (ListView)rootView.findViewById(R.id.lv_all_browse_add);
            swipeRefreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            // Bound to the current activity and not cancelable, so the user cannot dismiss it
            // while a first page loads.
            pDialog=new ProgressDialog(getActivity());
            pDialog.setCancelable(false);

            // With no cached list the first page is fetched, filtered while the filtered mode is
            // on. Otherwise the cached ads are shown again without a network call.
            if(adsList==null)
            {
                // Reset before either fetch: sendFilterRequest always posts page 1, but getView
                // later adds one to this value for the next page, so it must match the page just
                // loaded.
                pageNumber=1;
                if(AppConfig.isFiltering)
                    sendFilterRequest(getActivity());
                else
                    getAds(getActivity());
            }
            else
            {
                _All_Ads_ListView_Adapter = new All_Ads_ListView_Adapter(getActivity(), R.layout.lv_item_browse_ad_all, adsList);
                lv_all.setAdapter(_All_Ads_ListView_Adapter);
            }
            // A pull restarts paging from page 1 in the current mode; the chosen fetch skips the
            // progress dialog because the layout is already refreshing, and its callbacks stop the
            // spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    pageNumber=1;
                    if(AppConfig.isFiltering)
                    {
                        sendFilterRequest(getActivity());
                    }
                    else
                        getAds(getActivity());
                }
            });
        }

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes implementing OnFragmentInteractionListener a precondition of attaching:
        // any other activity gets a ClassCastException that names it.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Fetches the first page of unfiltered ads for the current category and sub-category and, on a
     * 200 status, replaces adsList and the adapter with the result. The progress dialog shows only
     * when the swipe spinner is not already running, and both are cleared in either callback.
     * Callers set pageNumber first, since the body sends its value.
     */
    public void getAds(final Context context)
    {
        String tag_string_req = "req_get_categories";
        pDialog.setMessage("Loading...");
        if(!swipeRefreshLayout.isRefreshing())
        showDialog();

        final StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_ADS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Browse Ads Response: " + response.toString());
                // The dialog is hidden before the detach check so it does not stay on screen once
                // the fragment has left its activity; a detached fragment then returns without
                // touching views or toasts, leaving the refresh spinner as it is.
                hideDialog();
                if (getActivity() == null)
                    return;

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getDouble also accepts a numeric string, so 200, 200.0 and "200" all pass
                    // the check below.
                    double status_code=jObj.getDouble("status_code");
                    if(status_code==200.0)
                    {
                        // A fresh list rather than clearing the old one, so a next-page request
                        // still in flight sees a different list and its reply is dropped;
                        // isLoadingMore is cleared so the new last row can ask for page 2.
                        adsList=new ArrayList<>();
                        isLoadingMore = false;
                        Ads ads;
                        JSONArray innerElem=jObj.getJSONArray("data");
                        // When data is empty, the adapter is built on the new empty list, so the
                        // list shows no rows.
                        if(innerElem.length()!=0) {
                            for (int i=0;i<innerElem.length();i++)
                            {
                                JSONObject adJson=innerElem.getJSONObject(i);
                                ads=new Ads();
                                // getInt, getDouble and getString throw when a required field is
                                // missing, and the number getters also throw on non-numeric text;
                                // that ends the loop in the catch below with no adapter swap.
                                ads.setAd_id(adJson.getInt("ad_id"));
                                ads.setTitle(adJson.getString("title"));
                                ads.setCategory_id(adJson.getInt("category_id"));
                                ads.setCategory_name(adJson.getString("category_name"));
                                ads.setSubCategory_id(adJson.getInt("sub_category_id"));
                                ads.setSubCategory_name(adJson.getString("sub_category_name"));
                                ads.setMin_price(adJson.getDouble("min_price"));
                                ads.setMax_price(adJson.getDouble("max_price"));
                                ads.setLocation(adJson.getString("location"));
                                // Coordinates may come as numbers or strings. A blank or
                                // non-numeric value is kept as NaN, so the ad still shows.
                                ads.setLocation_latitude((float) adJson.optDouble("location_latitude"));
                                ads.setLocation_longitude((float) adJson.optDouble("location_longitude"));
                                ads.setName(adJson.getString("name"));
                                ads.setCreated_by(adJson.getString("created_by"));
                                ads.setCreated_datetime(adJson.getString("created_datetime"));
                                ads.setFile_path(adJson.getString("file_path").toString());
                                if (ads.getFile_path().trim().length() == 0)
                                    ads.setFile_path("http://");
                                adsList.add(ads);
                            }
                        }
                        // The adapter holds adsList itself rather than a copy, so later appends
                        // from loadMoreAds appear after notifyDataSetChanged.
                        _All_Ads_ListView_Adapter = new All_Ads_ListView_Adapter(context, R.layout.lv_item_browse_ad_all, adsList);
                        lv_all=(ListView)rootView.findViewById(R.id.lv_all_browse_add);
                        lv_all.setAdapter(_All_Ads_ListView_Adapter);
                    }
                   else
                    {
                        // A non-200 reply leaves the current list and adapter unchanged and shows
                        // the server's message.
                        String errorMsg=jObj.getString("status_message");
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
                // Reached after success, a non-200 status or a JSON error.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                // MainActivity.getError turns the Volley error into text, shown as a centred toast
                // only while the fragment is attached; the dialog and spinner are cleared either
                // way.
                if(error!=null && getActivity()!=null)
                {
                    String errorMessage=MainActivity.getError(error);
                    Toast toast= Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
                hideDialog();
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to ads url
                Map<String, String> params = new HashMap<String, String>();
                // Blank ad_id and search go out with the category pair from AppConfig; unlike the
                // other two requests, no country, city or price fields are sent and the radius is
                // fixed.
                params.put("ad_id", "");

                //If lat and Lng are blank on the gps permission
                if(AppConfig.lat.equals(""))
                {
                    params.put("latitude", "0");
                }
                else
                    params.put("latitude",AppConfig.lat);
                if(AppConfig.lng.equals(""))
                {
                    params.put("longitude", "0");
                }
                else
                    params.put("longitude",AppConfig.lng);

                params.put("category_id", AppConfig.CategoryId);
                params.put("sub_category_id",AppConfig.Sub_CategoryId);
                params.put("search","");
                // getParams runs when Volley writes the body, so this sends pageNumber as it is
                // then, normally 1 as set by the caller.
                params.put("page_number",String.valueOf(pageNumber));
                params.put("radius","500000");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Matches the form encoding Volley uses for the map returned by getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // 15 seconds before the first timeout, with Volley's default retry count and backoff; all
        // three requests in this class use the same policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    /**
     * Fetches page pageNumber, already raised by getView, and appends its ads to adsList in the
     * mode, plain or filtered, that AppConfig is in when the body is built. It shows no dialog or
     * spinner, and isLoadingMore stays set until a reply or error for this same list and page
     * arrives.
     */
    private void loadMoreAds()
    {
        String tag_string_req = "req_get_categories";
        // The list and page this request is for. Once a refresh, a search or leaving the fragment
        // has replaced them, the reply is dropped.
        final ArrayList<Ads> listAsked = adsList;
        final int pageAsked = pageNumber;
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_ADS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Browse Ads Response: " + response.toString());
                // Example: page 3 is asked, then the user pulls to refresh; pageNumber is back at
                // 1 and adsList is a new list, so this reply is ignored and neither the list nor
                // pageNumber changes.
                if (listAsked != adsList || pageAsked != pageNumber)
                    return;
                // Cleared only for a current reply; after a dropped one, the first-page fetch that
                // replaced the list has already cleared the flag.
                isLoadingMore = false;
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    double status_code=jObj.getDouble("status_code");
                    // A non-200 status, an empty page, an unreadable reply or a network error steps
                    // pageNumber back, so the same page is asked for again the next time the last
                    // row is drawn.
                    if(status_code==200.0)
                    {
                        Ads ads;
                        JSONArray innerElem=jObj.getJSONArray("data");
                        if(innerElem.length()!=0) {
                            for (int i=0;i<innerElem.length();i++)
                            {
                                JSONObject adJson=innerElem.getJSONObject(i);
                                ads=new Ads();
                                ads.setAd_id(adJson.getInt("ad_id"));
                                ads.setTitle(adJson.getString("title"));
                                ads.setCategory_id(adJson.getInt("category_id"));
                                ads.setCategory_name(adJson.getString("category_name"));
                                ads.setSubCategory_id(adJson.getInt("sub_category_id"));
                                ads.setSubCategory_name(adJson.getString("sub_category_name"));
                                ads.setMin_price(adJson.getDouble("min_price"));
                                ads.setMax_price(adJson.getDouble("max_price"));
                                ads.setLocation(adJson.getString("location"));
                                ads.setLocation_latitude((float) adJson.optDouble("location_latitude"));
                                ads.setLocation_longitude((float) adJson.optDouble("location_longitude"));
                                ads.setName(adJson.getString("name"));
                                ads.setCreated_by(adJson.getString("created_by"));
                                ads.setCreated_datetime(adJson.getString("created_datetime"));
                                ads.setFile_path(adJson.getString("file_path").toString());
                                if (ads.getFile_path().trim().length() == 0)
                                    ads.setFile_path("http://");
                                adsList.add(ads);
                            }
                            // The adapter already wraps adsList, so notifying it is enough to show
                            // the appended rows; no new adapter is made.
                            _All_Ads_ListView_Adapter.notifyDataSetChanged();

                        }
                        else
                            pageNumber--;
                    }
                    else
                        pageNumber--;
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    pageNumber--;

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                if (listAsked != adsList || pageAsked != pageNumber)
                    return;
                isLoadingMore = false;
                pageNumber--;
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to ads url
                Map<String, String> params = new HashMap<String, String>();
                params.put("ad_id", "");
                params.put("category_id", AppConfig.CategoryId);
                params.put("sub_category_id", AppConfig.Sub_CategoryId);
                // The filtered branch uses the filter coordinates, the plain branch the device
                // ones; a blank value goes out as 0 in both.
                if(AppConfig.isFiltering)
                {
                    if(AppConfig.filter_lat.equals(""))
                        params.put("latitude", "0");
                    else
                        params.put("latitude", AppConfig.filter_lat);
                    if(AppConfig.filter_lng.equals(""))
                        params.put("longitude", "0");
                    else
                        params.put("longitude", AppConfig.filter_lng);
                }
                else
                {
                    //If lat and Lng are blank on the gps permission
                    if(AppConfig.lat.equals(""))
                    {
                        params.put("latitude", "0");
                    }
                    else
                        params.put("latitude",AppConfig.lat);
                    if(AppConfig.lng.equals(""))
                    {
                        params.put("longitude", "0");
                    }
                    else
                        params.put("longitude",AppConfig.lng);
                }

                // The title search is sent only while filtering, but country, city, price range
                // and radius from AppConfig go out in both modes.
                params.put("search", AppConfig.isFiltering ? AppConfig.titleSearch : "");
                params.put("page_number",String.valueOf(pageNumber));
                params.put("country_id",AppConfig.country_id);
                params.put("city_id",AppConfig.city_id);
                params.put("min_price",AppConfig.min_price);
                params.put("max_price",AppConfig.max_price);
                params.put("radius",AppConfig.radius);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    /**
     * show and dismiss are each guarded by isShowing, so repeated calls from overlapping callbacks
     * do nothing extra.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    /**
     * Labels a timestamp whose first ten characters are yyyy-MM-dd as "Today" or "N days ago",
     * counting calendar days up to now and ignoring the rest of the string. Example: a value from
     * two calendar days back gives "2 days ago"; a future date also gives "Today", because
     * daysBetween returns 0 when the start is not before the end. A value shorter than ten
     * characters makes substring throw.
     */
    public static String getDays(String VDate)
    {
        // Locale.US keeps parsing of the numeric fields independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date VoucherDate=null;
        String DaysDescription="";
        try
        {
            VoucherDate=sdf.parse(VDate.substring(0, 10));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        long dy=daysBetween(VoucherDate, new Date());
        if(dy==0){
            DaysDescription="Today";
        }
        else
        {
            DaysDescription=""+dy+" days ago";
        }
        return DaysDescription;
    }
    /**
     * Counts whole calendar days by stepping the start forward one day at a time until it is no
     * longer before the end, so the loop runs once per day. Example: 23:50 one evening to 00:10
     * the next morning gives 1, though only twenty minutes apart; a start on or after the end
     * gives 0.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        // Truncate both dates to midnight so whole days are counted
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }
    /**
     * Uses the device's default time zone and calendar, so day boundaries follow local midnight;
     * the caller's Date is not changed, only the new Calendar.
     */
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                            // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }
    /**
     * Holds one row's views so a recycled row skips the findViewById lookups; stored in the row's
     * tag.
     */
    class ViewHolder {
        ImageView mNetworkImageView;
        TextView tv_product,tv_price_digit,tvTime,tvLocation;
        Button btn_chat;
      }
    // All_Ads_ListView_Adapter class
    public class All_Ads_ListView_Adapter extends ArrayAdapter<Ads> {

        /**
         * Must be an AppCompatActivity: getView casts it to Activity to inflate rows and to
         * AppCompatActivity to open fragments.
         */
        private Context context;
        private int layoutResourceId;
        private ArrayList<Ads> data = new ArrayList<Ads>();
        private ImageLoader mImageLoader;

        /**
         * The list goes to ArrayAdapter as well as into data, so getCount and data.get read the
         * same list object that loadMoreAds appends to.
         */
        public All_Ads_ListView_Adapter(Context context, int layoutResourceId, ArrayList<Ads> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            //check if this is the last position.
            if (getCount() - 1 == position && !isLoadingMore)
            {
                // Drawing the last row starts the next page; the flag keeps redraws of that row
                // from sending more requests until a reply or error clears it. An empty list draws
                // no rows, so it never pages.
                isLoadingMore = true;
                pageNumber++;
                loadMoreAds();
            }
            ViewHolder holder = null;
            // A new row is inflated and its views cached with their fonts set once; a recycled row
            // takes the holder back from its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder.mNetworkImageView = (ImageView)convertView.findViewById(R.id.niv_ad_detail);
                holder.tv_product=(TextView) convertView.findViewById(R.id.tv_product_browse_all_all);
                holder.tv_price_digit=(TextView) convertView.findViewById(R.id.tv_price_digit_browse_ad_all);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_place_browse_ad_all);
                holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time_browse_ad_all);
                holder.btn_chat=(Button) convertView.findViewById(R.id.but_chat_browse_ad_all);
                holder.tv_product.setTypeface(MainActivity.osSemiBold);
                holder.tv_price_digit.setTypeface(MainActivity.osRegular);
                holder.tvLocation.setTypeface(MainActivity.osRegular);
                holder.tvTime.setTypeface(MainActivity.osRegular);
                holder.btn_chat.setTypeface(MainActivity.osRegular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Ads item = data.get(position);

            //Getting the path of the image
            String imagePath=item.getFile_path();
            // A final copy so the anonymous Glide targets below can reach the holder.
            final ViewHolder holder1 = holder;
            if(!imagePath.equals("")&&!imagePath.equals("http://")&&!imagePath.equals("http://images.example/assets/images/ad.png"))
            Glide.with(context).load(imagePath).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    // Either bitmap, already center-cropped, is shown as a circle by wrapping it
                    // in a RoundedBitmapDrawable instead of setting it directly.
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    holder1.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                }
            });
            else
            Glide.with(context).load(R.drawable.ic_no_image).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    holder1.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                }
            });

            // fromHtml drops markup and turns entities into characters before the length check.
            // Example: a 30-character title shows its first 25 characters plus "...", 28 in all;
            // 25 or fewer show whole.
            String title=Html.fromHtml(item.getTitle()).toString();
            if (title.toString().length()> 25)
                holder.tv_product.setText(title.substring(0,25)+"...");
            else
                holder.tv_product.setText(title);
            // Casting to int truncates both prices, so 12.9 and 40.5 show as "12-40".
            holder.tv_price_digit.setText((int)item.getMin_price()+"-"+(int) item.getMax_price());
            holder.tvTime.setText(MainActivity.dateDiffer(item.getCreated_datetime()));
            holder.tvLocation.setText(item.getLocation());

            // Guests get an invisible chat button, which still takes its space in the row; others
            // get a listener set on every bind, so a recycled row always opens the ad at its
            // current position.
            if(AppConfig.guest)
                holder.btn_chat.setVisibility(View.INVISIBLE);
            else
                holder.btn_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ad id, creator and title are written to AppConfig and the ad id is also
                    // passed to newInstance; the transaction goes on the back stack so Back
                    // returns to this list.
                    AppConfig.chat_detail_ad_id=String.valueOf(data.get(position).getAd_id());
                    AppConfig.receiver_user_id=String.valueOf(data.get(position).getCreated_by());
                    AppConfig.Ad_Title=String.valueOf(data.get(position).getTitle());
                    FragmentTransaction ft = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, ChatDetailFragment.newInstance(String.valueOf(data.get(position).getAd_id()),""),
                            "ChatDetailFragment").addToBackStack(null).commit();
                }
            });
            // A tap anywhere else on the row opens Ad_Detail_Fragment in the same way, also on the
            // back stack.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConfig.chat_detail_ad_id=String.valueOf(data.get(position).getAd_id());
                    AppConfig.receiver_user_id=String.valueOf(data.get(position).getCreated_by());
                    AppConfig.Ad_Title=String.valueOf(data.get(position).getTitle());
                    FragmentTransaction ft = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, Ad_Detail_Fragment.newInstance(String.valueOf(data.get(position).getAd_id()), ""), "Ad_Detail_Fragment").addToBackStack(null).commit();
                }
            });
            return convertView;
        }
    }
    /**
     * Fetches page 1 with the filter settings in AppConfig and, on a 200 status, replaces adsList
     * and the adapter as getAds does. Unlike getAds it also clears the list on a non-200 reply, so
     * a filter with no match leaves an empty list rather than the old ads. Blank file paths are
     * kept as they are; the adapter treats an empty path as having no picture too.
     */
    public void sendFilterRequest(final Context context)
    {
        String tag_string_req = "req_filter_ads";
        pDialog.setMessage("Loading...");
        if(!swipeRefreshLayout.isRefreshing())
            showDialog();
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_ADS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideDialog();
                if (getActivity() == null)
                    return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    double status_code=jObj.getDouble("status_code");

                    if(status_code==200.0)
                    {
                        // New list and cleared flag for the same reason as in getAds: a pending
                        // next-page reply for the old list is then dropped.
                        adsList=new ArrayList<>();
                        isLoadingMore = false;
                        JSONArray innerElem=jObj.getJSONArray("data");
                        if(innerElem.length()!=0)
                        {
                            for (int i=0;i<innerElem.length();i++)
                            {
                                JSONObject adJson=innerElem.getJSONObject(i);
                                Ads ads=new Ads();
                                ads.setAd_id(adJson.getInt("ad_id"));
                                ads.setTitle(adJson.getString("title"));
                                ads.setCategory_id(adJson.getInt("category_id"));
                                ads.setCategory_name(adJson.getString("category_name"));
                                ads.setSubCategory_id(adJson.getInt("sub_category_id"));
                                ads.setSubCategory_name(adJson.getString("sub_category_name"));
                                ads.setMin_price(adJson.getDouble("min_price"));
                                ads.setMax_price(adJson.getDouble("max_price"));
                                ads.setLocation(adJson.getString("location"));
                                // optDouble accepts a JSON number or a numeric string. A bad value
                                // is kept as NaN, so the other ads still show.
                                ads.setLocation_latitude((float) adJson.optDouble("location_latitude"));
                                ads.setLocation_longitude((float) adJson.optDouble("location_longitude"));
                                ads.setName(adJson.getString("name"));
                                ads.setCreated_by(adJson.getString("created_by"));
                                ads.setCreated_datetime(adJson.getString("created_datetime"));
                                ads.setFile_path(adJson.getString("file_path").toString());
                                adsList.add(ads);
                            }
                        }
                        _All_Ads_ListView_Adapter = new All_Ads_ListView_Adapter(context, R.layout.lv_item_browse_ad_all, adsList);
                        lv_all=(ListView)rootView.findViewById(R.id.lv_all_browse_add);
                        lv_all.setAdapter(_All_Ads_ListView_Adapter);
                    }
                    else
                    {
                        // The list and adapter are emptied first, so the old results are gone even
                        // if reading status_message below throws.
                        adsList=new ArrayList<>();
                        _All_Ads_ListView_Adapter = new All_Ads_ListView_Adapter(context, R.layout.lv_item_browse_ad_all, adsList);
                        lv_all=(ListView)rootView.findViewById(R.id.lv_all_browse_add);
                        lv_all.setAdapter(_All_Ads_ListView_Adapter);
                        String errorMsg=jObj.getString("status_message");
                        if (errorMsg!=null)
                            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();

                }
                // Reached after success, a non-200 status or a JSON error, but not when the
                // fragment was detached.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(error!=null && getActivity()!=null)
                {
                    String errorMessage=MainActivity.getError(error);
                    Toast toast= Toast.makeText(getActivity(),errorMessage,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
                hideDialog();
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to ads url
                Map<String, String> params = new HashMap<String, String>();
                // Unlike getAds and loadMoreAds, no ad_id field is sent.
                params.put("category_id", AppConfig.CategoryId);
                params.put("sub_category_id",AppConfig.Sub_CategoryId);
                //If lat and Lng are blank on the gps permission
                if(AppConfig.filter_lat.equals(""))
                    params.put("latitude", "0");
                else
                    params.put("latitude",AppConfig.filter_lat);
                if(AppConfig.filter_lng.equals(""))
                    params.put("longitude", "0");
                else
                    params.put("longitude",AppConfig.filter_lng);
                params.put("search", AppConfig.titleSearch);
                // Always page 1, whatever pageNumber holds; the callers in this class set
                // pageNumber to 1 first, so the next page asked is 2.
                params.put("page_number","1");
                params.put("country_id",AppConfig.country_id);
                params.put("city_id",AppConfig.city_id);
                params.put("min_price",AppConfig.min_price);
                params.put("max_price",AppConfig.max_price);
                params.put("radius",AppConfig.radius);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Clearing the shared list and view makes the next onCreateView inflate afresh and fetch
        // page 1, and any loadMoreAds reply still pending sees a different list and is dropped.
        adsList=null;
        rootView=null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }
}
