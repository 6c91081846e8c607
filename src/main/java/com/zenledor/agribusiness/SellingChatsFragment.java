/*
 * Shows the user's selling chats as a paged list and opens a chat's detail screen when a row is
 * tapped. onCreateView builds the view once, resets the shared list and page counter, and calls
 * getChats, which POSTs to the chats URL and fills the list and a new adapter with the first page.
 * The adapter's getView drives paging: binding the last row raises the static pageNumber and calls
 * loadMoreChats, which appends the next page to the same list or rolls pageNumber back when that
 * page fails. Pull-to-refresh is handed to the parent fragment through AllChats.RefreshChats.
 * getDays, daysBetween and getDatePart turn a timestamp into a day count.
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
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

import model.MyChat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SellingChatsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SellingChatsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SellingChatsFragment extends Fragment {

    /**
     * Log tag shared by the debug and error lines of both requests.
     */
    private static final String TAG = "All Chats Activity";
    /**
     * Static, so every instance of this fragment shares one page counter. getParams reads it when
     * Volley builds the request body, so it sends the value held at that moment, not the value
     * when the request was queued. It is 1 again when a view is built.
     */
    public static int pageNumber = 1;
    /**
     * True while a loadMoreChats request is out, so binding the last row again asks for no page.
     */
    private boolean isLoadingMore;
    /**
     * Notification badge visibility per row position, written at the end of each getView call and
     * keyed by the adapter position.
     */
    SparseIntArray is_vis = new SparseIntArray();
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The parent fragment, cast in onAttach; pull-to-refresh calls it instead of reloading here.
     */
    private AllChats.RefreshChats refreshChats;
    /**
     * Created once with the view and not cancelable, so the user cannot dismiss it while the first
     * page loads.
     */
    private ProgressDialog pDialog;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    Selling_Chats_ListView_Adapter sellingChats_ListView_Adapter;
    private View rootView;
    ListView lv_all;
    /**
     * Static, so it is one list for every instance of this fragment. onCreateView replaces it with
     * an empty list, and each adapter built in getChats holds this same list object, so rows added
     * to it show after notifyDataSetChanged.
     */
    private static ArrayList<MyChat> chatsList;

    public SellingChatsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment SellingChatsFragment.
     */
    public static SellingChatsFragment newInstance(String param1, String param2) {
        // The two strings go into the arguments bundle rather than fields, so onCreate can read
        // them back after the fragment is recreated.
        SellingChatsFragment fragment = new SellingChatsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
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

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_selling_chats, container, false);
            lv_all = (ListView) rootView.findViewById(R.id.lv_all_my_chat);

            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);

            pDialog = new ProgressDialog(getActivity());
            pDialog.setCancelable(false);

            // A fresh list and page 1 go together: getChats sends pageNumber, so a raised counter
            // from an earlier view would load the wrong first page.
            chatsList = new ArrayList<MyChat>();
            pageNumber = 1;
            getChats();

            // Refreshing is delegated to the parent through refreshChats. The spinner is stopped
            // at once because this listener does not wait for any reply.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    //getting the updated list
                    refreshChats.refreshChat();
                    swipeRefreshLayout.setRefreshing(false);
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
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // throws a ClassCastException that names the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The parent fragment must implement AllChats.RefreshChats for pull-to-refresh. A failing
        // cast is rethrown with the parent's name in the message.
        try {
            refreshChats = (AllChats.RefreshChats) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement RefreshChats");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, onButtonPressed sends nothing until the fragment is attached again.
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
     * Loads page one and replaces the shown rows. It runs once per built view, and pageNumber is
     * already 1 when it runs.
     */
    private void getChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_selling_chats";

        pDialog.setMessage("Loading...");

        // A pull-to-refresh already shows a spinner, so the blocking dialog is shown only for a
        // load the user did not pull.
        if (!swipeRefreshLayout.isRefreshing())
            showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The reply may come after the fragment has left its activity; getActivity would
                // then be null, so the reply is dropped before any view or toast is touched.
                if (!isAdded())
                    return;
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // status_code is read as a double and compared with 200; any other value takes
                    // the error branch and shows status_message.
                    double status_code = jObj.getDouble("status_code");
                    // Check the status code in json
                    if (status_code == 200) {
                        // Cleared before parsing, so a successful reply replaces the rows rather
                        // than adding to them.
                        chatsList.clear();

                        JSONArray innerElem = jObj.getJSONArray("data");

                        // A reply with an empty data array leaves the cleared list without setting
                        // a new adapter.
                        if (innerElem.length() != 0) {
                            for (int i = 0; i < innerElem.length(); i++) {
                                JSONObject vr = innerElem.getJSONObject(i);
                                MyChat chats = new MyChat();
                                chats.setAd_id(vr.getInt("ad_id"));
                                chats.setAd_title(vr.getString("ad_title"));
                                chats.setChat_message_id(vr.getInt("chat_message_id"));
                                chats.setMessage(vr.getString("message"));
                                chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                chats.setReceiver_user_image(vr.getString("receiver_user_image"));

                                if (chats.getReceiver_user_image().trim().length() == 0)
                                    chats.setReceiver_user_image("http://");

                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));

                                if (chats.getSender_user_image().trim().length() == 0)
                                    chats.setSender_user_image("http://");

                                chats.setAd_file(vr.getString("ad_file"));

                                if (chats.getAd_file().trim().length() == 0)
                                    chats.setAd_file("http://");

                                chats.setStatus(vr.getString("status"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setUnread_Messages(vr.getInt("total_unread_messages"));

                                chatsList.add(chats);
                            }

                            // A new adapter is built over the same static list on each first-page
                            // load; loadMoreChats later calls notifyDataSetChanged on this
                            // instance.
                            sellingChats_ListView_Adapter = new Selling_Chats_ListView_Adapter(getActivity(), R.layout.lv_item_my_chat_all, chatsList);
                            lv_all.setAdapter(sellingChats_ListView_Adapter);
                        }

                    } else {
                        // Error occurred. Get the error message
                        String errorMsg = jObj.getString("status_message");
                        Toast toast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // A missing key or wrong type in any row lands here. By then the list has been
                    // cleared and may hold the rows parsed before the bad one.
                    Toast toast = Toast.makeText(getActivity(), "Could not read the server's reply", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Stops a pull-to-refresh spinner whether parsing succeeded or failed.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                Log.e(TAG, "Get Chats Error: " + error.getMessage());

                // The toast text comes from MainActivity.getError for the Volley error.
                if (error != null) {
                    String errorMessage = MainActivity.getError(error);
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                hideDialog();
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to chats url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("status", "selling");
                // pageNumber is read when Volley builds the body, which is why it is raised before
                // the request is queued.
                params.put("page_number", String.valueOf(pageNumber));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type",
                        "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq,
                tag_string_req);
    }

    /**
     * Appends the page named by pageNumber to the shared list. It is only called from getView
     * after pageNumber was raised and isLoadingMore was set, and each listener below clears the
     * flag or rolls the counter back.
     */
    private void loadMoreChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_more_selling_chats";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded())
                    return;
                // Cleared first so that any later return path still allows the next bind of the
                // last row to ask for a page.
                isLoadingMore = false;
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                // This request never shows the dialog, so this only dismisses one left over from
                // getChats.
                hideDialog();
                // Rows of a page that fails to parse are dropped again, so the page can be asked for
                // once more.
                int loaded = chatsList.size();
                try {
                    JSONObject jObj = new JSONObject(response);
                    double status_code = jObj.getDouble("status_code");
                    // Check the status code in json
                    if (status_code == 200) {

                        JSONArray innerElem = jObj.getJSONArray("data");

                        // An empty page adds no rows and leaves pageNumber raised, so the next
                        // bind of the last row asks for the page after it.
                        if (innerElem.length() != 0) {

                            for (int i = 0; i < innerElem.length(); i++) {
                                JSONObject vr = innerElem.getJSONObject(i);
                                MyChat chats = new MyChat();
                                chats.setAd_id(vr.getInt("ad_id"));
                                chats.setAd_title(vr.getString("ad_title"));
                                chats.setChat_message_id(vr.getInt("chat_message_id"));
                                chats.setMessage(vr.getString("message"));
                                chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                chats.setReceiver_user_image(vr.getString("receiver_user_image"));

                                if (chats.getReceiver_user_image().trim().length() == 0)
                                    chats.setReceiver_user_image("http://");

                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));

                                if (chats.getSender_user_image().trim().length() == 0)
                                    chats.setSender_user_image("http://");

                                chats.setAd_file(vr.getString("ad_file"));

                                if (chats.getAd_file().trim().length() == 0)
                                    chats.setAd_file("http://");

                                chats.setStatus(vr.getString("status"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setUnread_Messages(vr.getInt("total_unread_messages"));

                                chatsList.add(chats);
                            }

                            // Rows were added to the list the adapter already holds, so a notify
                            // is enough and the scroll position is kept.
                            sellingChats_ListView_Adapter.notifyDataSetChanged();
                        }

                    } else {
                        // Error occurred. Get the error message
                        String errorMsg = jObj.getString("status_message");
                        // A non-200 reply rolls the counter back so the same page is asked for
                        // again. The clamp keeps it at least 1: from 2 it goes to 1, and from 1 it
                        // would reach 0 and is reset to 1.
                        pageNumber--;

                        if(pageNumber == 0)
                            pageNumber = 1;
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Example: with 20 rows before the reply and a bad fifth row, rows 20 to 23
                    // were added, and subList(20, 24).clear() brings the list back to 20 before
                    // the counter is lowered.
                    chatsList.subList(loaded, chatsList.size()).clear();
                    pageNumber--;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                // The page failed, so the next bind of the last row asks for it again.
                isLoadingMore = false;
                // Lowered so that the counter again names the last page that loaded; the next
                // paging request raises it to the failed page again.
                pageNumber--;
                Log.e(TAG, "Get Chats Error: " + error.getMessage());

                if (error != null) {
                    String errorMessage = MainActivity.getError(error);
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to chats url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("status", "selling");
                // Same body as the first-page request except for the value of pageNumber at send
                // time.
                params.put("page_number", String.valueOf(pageNumber));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type",
                        "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq,
                tag_string_req);
    }

    /**
     * Both helpers check isShowing first, so repeated calls neither stack nor fail on a dialog
     * that is not shown.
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
     * Turns a timestamp into "Today" or "N days ago". Only the first ten characters are parsed as
     * yyyy-MM-dd in the US locale, so VDate must have at least ten characters, and any time part
     * after them is ignored.
     */
    public String getDays(String VDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // parsing date from selected date
        Date VoucherDate = null;
        try {
            VoucherDate = sdf.parse(VDate.substring(0, 10));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // For a date three calendar days before today, daysBetween returns 3 and the text is "3
        // days ago". A date today or in the future gives 0 and shows "Today".
        long dy = daysBetween(VoucherDate, new Date());

        String DaysDescription = "";

        if (dy == 0)
            DaysDescription = "Today";
        else
            DaysDescription = dy + " days ago";

        return DaysDescription;
    }

    /**
     * Counts calendar days by moving the start midnight forward one day at a time until it is no
     * longer before the end midnight. For example, Monday 23:00 to Wednesday 01:00 becomes Monday
     * 00:00 to Wednesday 00:00 and returns 2. A start on or after the end returns 0. The loop runs
     * once per day, so the cost grows with the gap.
     */
    public static long daysBetween(Date startDate, Date endDate) {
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
     * Uses the default time zone and locale of Calendar.getInstance, so both dates are cut to
     * midnight on the same local clock before daysBetween compares them.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance(); // get calendar instance
        cal.setTime(date); // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
        cal.set(Calendar.MINUTE, 0); // set minute in hour
        cal.set(Calendar.SECOND, 0); // set second in minute
        cal.set(Calendar.MILLISECOND, 0); // set millisecond in second

        return cal; // return the date part
    }


    /**
     * Binds one MyChat per row and triggers paging from getView. The context must be an Activity
     * for the inflater cast and an AppCompatActivity for the action bar in the click handler.
     */
    public class Selling_Chats_ListView_Adapter extends ArrayAdapter<MyChat> {
        private Context context;
        private int layoutResourceId;
        private ArrayList<MyChat> data = new ArrayList<MyChat>();
        private ImageLoader mImageLoader;

        public Selling_Chats_ListView_Adapter(Context context, int layoutResourceId, ArrayList<MyChat> data)

        {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            // The adapter holds the list it was given, so getView reading data and reading
            // chatsList use the same rows while that list stays the static one.
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reaching the last row is what pages the list: pageNumber is raised before the
            // request is queued, so getParams sends the new page. Binding the last row again
            // while that request is out asks for nothing more.
            if (getCount() - 1 == position && !isLoadingMore) {
                isLoadingMore = true;
                pageNumber++;
                loadMoreChats();
            }

            ViewHolder holder = null;

            // A new row view is inflated only when none is recycled; its child views and typefaces
            // are set once and kept in a ViewHolder tag for later binds.
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder.mNetworkImageView = (ImageView) convertView.findViewById(R.id.niv_ad_detail);
                holder.tvAdTitle = (TextView) convertView.findViewById(R.id.tvAdTitle);
                holder.tvSenderName = (TextView) convertView.findViewById(R.id.tvSenderName);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.notification = (TextView) convertView.findViewById(R.id.tvNotificationChat);

                holder.tvAdTitle.setTypeface(MainActivity.osSemiBold);
                holder.tvSenderName.setTypeface(MainActivity.osRegular);
                holder.tvMessage.setTypeface(MainActivity.osRegular);
                holder.tvTime.setTypeface(MainActivity.osRegular);
                holder.notification.setTypeface(MainActivity.osRegular);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MyChat item = data.get(position);

            String imagePath = item.getAd_file();

            // load image with the help of glide library
            if (!imagePath.equals("") && !imagePath.equals("http://")) {
                final ViewHolder finalHolder = holder;
                // Glide loads the image as a bitmap, center-crops it, and the overridden
                // setResource wraps it in a circular RoundedBitmapDrawable before setting it on
                // the row's ImageView.
                Glide.with(context)
                        .load(imagePath)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                finalHolder.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            } else {
                final ViewHolder finalHolder = holder;
                Glide.with(context)
                        .load(R.drawable.ic_no_image)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                finalHolder.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }

            // Html.fromHtml turns markup and entities into text first, so the 25-character limit
            // counts shown characters. For example, a 30-character title shows its first 25
            // characters plus "...", 28 in all.
            String title = Html.fromHtml(item.getAd_title()).toString();

            if (title.length() > 25)
                holder.tvAdTitle.setText(title.substring(0, 25) + "...");
            else
                holder.tvAdTitle.setText(title);

            // The name shown is always the other party's: if the current user sent the message,
            // the receiver's name is shown, otherwise the sender's.
            if (chatsList.get(position).getSender_user_id().toString().equals
                    (String.valueOf(MainActivity.uas.getUser_id()))) {
                holder.tvSenderName.setText(Html.fromHtml(item.getReceiver_user_name()).toString());
            } else {
                holder.tvSenderName.setText(Html.fromHtml(item.getSender_user_name()).toString());
            }


            holder.tvMessage.setText(Html.fromHtml(item.getMessage()).toString());

            // The time text comes from MainActivity.dateDiffer, not getDays.
            holder.tvTime.setText(MainActivity.dateDiffer(item.getCreated_datetime()));

            int unreadCounter = item.getUnread_Messages();

            holder.notification.setVisibility(is_vis.get(position) == View.VISIBLE
                    ? View.VISIBLE : View.INVISIBLE);

            // A positive unread count shows the badge with that number; zero or less hides it with
            // INVISIBLE, which keeps its space in the row layout.
            if (unreadCounter > 0) {
                holder.notification.setVisibility(View.VISIBLE);
                holder.notification.setText(String.valueOf(item.getUnread_Messages()));
            } else
                holder.notification.setVisibility(View.INVISIBLE);

            // Records the badge visibility just decided for this position.
            is_vis.put(position, holder.notification.getVisibility());


            // A new listener is set on each bind so that it captures the current position of a
            // recycled row view.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The ad id, the other party's id and the ad title go into static AppConfig
                    // fields before the detail fragment is created. The action bar title is set to
                    // the other party's name.
                    AppConfig.chat_detail_ad_id =
                            String.valueOf(chatsList.get(position).getAd_id());

                    if (chatsList.get(position).getSender_user_id().toString().equals
                            (String.valueOf(MainActivity.uas.getUser_id()))) {

                        AppConfig.receiver_user_id =
                                String.valueOf(chatsList.get(position).getReceiver_user_id());

                        ((AppCompatActivity) context).getSupportActionBar().setTitle(chatsList.get(position).getReceiver_user_name());
                    } else {
                        AppConfig.receiver_user_id =
                                String.valueOf(chatsList.get(position).getSender_user_id());

                        ((AppCompatActivity) context).getSupportActionBar().setTitle(chatsList.get(position).getSender_user_name());
                    }
                    AppConfig.Ad_Title =
                            String.valueOf(chatsList.get(position).getAd_title());

                    // The transaction is added to the back stack, so Back returns to this list.
                    // The rootView kept in onCreateView means coming back does not reload page
                    // one.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null);
                    // Replace whatever is in the container view with this fragment,
                    // and add the transaction to the back stack so the user can navigate back
                    transaction.replace(R.id.container, ChatDetailFragment.newInstance(
                            String.valueOf(chatsList.get(position).getAd_id()), ""), "ChatDetailFragment").commit();

                }
            });

            return convertView;
        }
    }

    /**
     * Holds one row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView mNetworkImageView;
        TextView tvAdTitle, tvSenderName, tvMessage, tvTime, notification;
    }
}
