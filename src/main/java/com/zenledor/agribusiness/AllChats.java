/*
 * Shows the signed-in user's chat threads in a paged list loaded from the chats endpoint. When its
 * view is first built it empties the shared row list, sets the page back to 1 and calls getChats.
 * getChats posts the user's credentials and page number, turns each JSON row into a MyChat and
 * attaches a new adapter. When the adapter binds the last row it raises pageNumber and calls
 * loadMoreChats, which appends the next page and refreshes the adapter. Swipe-to-refresh is handed
 * to the parent fragment through RefreshChats, and tapping a row opens ChatDetailFragment for that
 * conversation.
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
 * {@link AllChats.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AllChats#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AllChats extends Fragment{
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag used for the response and error lines of both requests.
     */
    private static final String TAG = "All Chats Activity";
    private String mParam1;
    private String mParam2;

    /**
     * Maps a row position to the visibility last given to that row's unread badge.
     */
    SparseIntArray is_vis = new SparseIntArray();
    /**
     * Rows behind the adapter. getChats refills it, loadMoreChats appends to it, and row taps read
     * from it by position.
     */
    private static ArrayList<MyChat> chatsList;
    /**
     * Shared by every instance. Both getChats and loadMoreChats post its current value, and the
     * adapter raises it when the last row is bound. It goes back to 1 when a view is built and
     * down by one when a later page fails. It never drops below 1 here.
     */
    public static int pageNumber = 1;
    /**
     * True while a loadMoreChats request is out, so binding the last row again asks for no page.
     */
    private boolean isLoadingMore;

    /**
     * Created only by getChats when the first page has rows. loadMoreChats and row taps call
     * notifyDataSetChanged on it.
     */
    All_Chats_ListView_Adapter _All_Chats_ListView_Adapter;

    /**
     * The parent fragment, set in onAttach. Swipe-to-refresh passes its work to it.
     */
    private RefreshChats refreshChats;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView lv_all;
    /**
     * Kept after the first inflate, so a later onCreateView returns the same view and sends no new
     * request.
     */
    private View rootView;
    private OnFragmentInteractionListener mListener;
    /**
     * Blocking spinner used only for the first-page load. loadMoreChats never shows it.
     */
    private ProgressDialog pDialog;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AllChats.
     */
    public static AllChats newInstance(String param1, String param2) {
        // The two strings travel in the arguments Bundle, which the framework keeps when it
        // recreates the fragment, and onCreate reads them back.
        AllChats fragment = new AllChats();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public AllChats() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor, so both fields
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call inflates, finds the views and starts loading. Later calls skip to
        // setting the title.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_all_chats, container, false);

            lv_all = (ListView) rootView.findViewById(R.id.lv_all_my_chat);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            pDialog = new ProgressDialog(getActivity());
            // The spinner can't be dismissed by the user, so only hideDialog closes it.
            pDialog.setCancelable(false);

            // chatsList is static, so every instance shares it. It is replaced with a fresh list
            // each time a view is built, before the first request fills it, and paging starts again.
            chatsList = new ArrayList<MyChat>();
            pageNumber = 1;
            getChats();
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The parent does the reload. The spinner is stopped as soon as this call
                    // returns, not when any data arrives, and the returned boolean is not used.
                    refreshChats.refreshChat();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("My Chats");

        // The same cached view is returned on every call.
        return rootView;
    }


    /**
     * Forwards the uri to the host activity, but only while attached, because onDetach clears
     * mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener fails here with a message naming
            // it, instead of failing later at first use.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try {
            // The parent fragment is cast the same way, so a parent without RefreshChats fails at
            // attach time.
            refreshChats = (RefreshChats) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement RefreshChats");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so onButtonPressed becomes a no-op after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Loads the page given by pageNumber, which is 1 when called from onCreateView, and replaces
     * chatsList and the adapter with it. Non-200 replies and unreadable JSON show a toast, network
     * errors show the message from MainActivity.getError, and every path stops the swipe spinner.
     */
    private void getChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_all_chats";

        pDialog.setMessage("Loading...");
        // During a swipe the layout's own spinner is already showing, so the blocking dialog is
        // used only for the first load.
        if (!swipeRefreshLayout.isRefreshing())
            showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A reply that comes back after the fragment has left its activity is dropped, so
                // no toast or view work runs without an activity.
                if (!isAdded())
                    return;
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                // The dialog is closed before parsing, so it also closes when the JSON turns out
                // to be unreadable.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);

                        // status_code is read as a double, so 200 and 200.0 both count as success.
                        // A missing key throws JSONException, which is logged and shown below, and
                        // the list stays as it was.
                        if (jObj.getDouble("status_code") == 200) {
                           // SUCCESS
                            chatsList.clear();
                            // With an empty data array the list stays cleared but no adapter is
                            // built, so no row is bound and no further page is requested.
                            JSONArray innerElem = jObj.getJSONArray("data");
                            if(innerElem.length() != 0)
                            {
                                JSONObject vr;
                                for (int i = 0; i < innerElem.length(); i++) {
                                    vr = innerElem.getJSONObject(i);
                                    MyChat chats = new MyChat();

                                    chats.setAd_id(vr.getInt("ad_id"));
                                    chats.setAd_title(vr.getString("ad_title"));
                                    chats.setChat_message_id(vr.getInt("chat_message_id"));
                                    chats.setMessage(vr.getString("message"));
                                    chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                    chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                    chats.setReceiver_user_image(vr.getString("receiver_user_image"));
                                    if(chats.getReceiver_user_image().trim().length() == 0)
                                        chats.setReceiver_user_image("http://");
                                    // The sender id is kept as a string while the receiver id is
                                    // an int. The adapter compares the string form with the user's
                                    // id.
                                    chats.setSender_user_id(vr.getString("sender_user_id"));
                                    chats.setSender_user_name(vr.getString("sender_user_name"));
                                    chats.setSender_user_image(vr.getString("sender_user_image"));
                                    if(chats.getSender_user_image().trim().length() == 0)
                                        chats.setSender_user_image("http://");
                                    chats.setAd_file(vr.getString("ad_file"));
                                    if(chats.getAd_file().trim().length() == 0)
                                        chats.setAd_file("http://");
                                    chats.setStatus(vr.getString("status"));
                                    chats.setCreated_datetime(vr.getString("created_datetime"));
                                    // This count drives the unread badge on each row.
                                    chats.setUnread_Messages(vr.getInt("total_unread_messages"));

                                    chatsList.add(chats);

                                }

                                // A new adapter is set on every successful first-page load with
                                // rows, bound to chatsList itself.
                                _All_Chats_ListView_Adapter = new All_Chats_ListView_Adapter(getActivity() , R.layout.lv_item_my_chat_all, chatsList);
                                lv_all.setAdapter(_All_Chats_ListView_Adapter);
                            }

                        } else {
                            // Error in retrieving data. Get the error MSG.
                            String errorMsg = jObj.getString("status_message");
                            // The server's status_message is shown in a centred long toast.
                            Toast toast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                 catch (JSONException e) {
                    e.printStackTrace();
                    // The same toast style is used when the reply is not the expected JSON.
                    Toast toast = Toast.makeText(getActivity(), "Could not read the server's reply", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Runs after both the success and the error branch of parsing, so a swipe spinner
                // never stays on after a reply.
                swipeRefreshLayout.setRefreshing(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                // The error message is logged before the null check, so the log line comes first.
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                if(error != null) {
                    // MainActivity.getError turns the Volley error into the text shown to the
                    // user.
                    String err_msg = MainActivity.getError(error);
                    Toast toast = Toast.makeText(getActivity(), err_msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Both the dialog and the swipe spinner are closed on network failure too, because
                // onResponse does not run then.
                hideDialog();
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the chats url
                Map<String, String> params = new HashMap<String, String>();
                // Session fields come from MainActivity.uas. Getters that return numbers are sent
                // in their string form.
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                // Asks for chats of every status, not a filtered subset.
                params.put("status", "all");
                // The page comes from the shared pageNumber, so the same request code serves a
                // first load or a refresh at page 1.
                params.put("page_number", String.valueOf(pageNumber));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the body as form-encoded, matching the key-value pairs from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // Waits 15000 ms per attempt and uses Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Fetches the page that getView has just raised pageNumber to, and appends its rows to
     * chatsList without clearing. It shows no dialog or toast for server replies, but it does show
     * a toast for network errors. Each failure lowers pageNumber so that the same page is asked
     * for again.
     */
    private void loadMoreChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_more_all_chats";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded())
                    return;
                // Cleared on every reply that reaches here, so the next bind of the last row may
                // ask again.
                isLoadingMore = false;
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                // Rows of a page that fails to parse are dropped again, so the page can be asked for
                // once more.
                int loaded = chatsList.size();
                // If a later row lacks a key, the rows already added from this page are dropped in
                // the catch below.
                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getDouble("status_code") == 200) {
                        // SUCCESS
                        JSONArray innerElem = jObj.getJSONArray("data");
                        // A 200 reply with an empty page leaves pageNumber raised, so the next
                        // bind of the last row asks for the page after it.
                        if(innerElem.length() != 0) {
                            JSONObject vr;
                            for (int i = 0; i < innerElem.length(); i++) {
                                vr = innerElem.getJSONObject(i);
                                MyChat chats = new MyChat();

                                chats.setAd_id(vr.getInt("ad_id"));
                                chats.setAd_title(vr.getString("ad_title"));
                                chats.setChat_message_id(vr.getInt("chat_message_id"));
                                chats.setMessage(vr.getString("message"));
                                chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                chats.setReceiver_user_image(vr.getString("receiver_user_image"));
                                if(chats.getReceiver_user_image().trim().length() == 0)
                                    chats.setReceiver_user_image("http://");
                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));
                                if(chats.getSender_user_image().trim().length() == 0)
                                    chats.setSender_user_image("http://");
                                chats.setAd_file(vr.getString("ad_file"));
                                if(chats.getAd_file().trim().length() == 0)
                                    chats.setAd_file("http://");
                                chats.setStatus(vr.getString("status"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setUnread_Messages(vr.getInt("total_unread_messages"));

                                chatsList.add(chats);
                            }

                            // The adapter shares chatsList, so a notify is enough to show the
                            // appended rows.
                            _All_Chats_ListView_Adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-200 reply steps back one page. For example, 2 becomes 1, while 1
                        // would become 0 and is put back to 1.
                        pageNumber--;
                        if(pageNumber == 0)
                            pageNumber = 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If there were 10 rows and 3 of this page were added before a bad row, the
                    // size is 13, and clearing the sublist from 10 to 13 restores 10 rows.
                    chatsList.subList(loaded, chatsList.size()).clear();
                    // Lowers the page so that the failed page is requested again, as after a
                    // non-200 reply.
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
                pageNumber--;
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                // A toast is shown only for network errors. Other failures of this request stay
                // silent.
                if(error != null) {
                    String err_msg = MainActivity.getError(error);
                    Toast toast = Toast.makeText(getActivity(), err_msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the chats url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("status", "all");
                params.put("page_number", String.valueOf(pageNumber));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

        };

        // Uses the same 15000 ms timeout and retry policy as getChats.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The isShowing check keeps repeated calls from showing the dialog twice.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The dialog is dismissed only when it is showing, so calling this twice is harmless.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Reads the first ten characters of VDate as year-month-day in US locale and counts whole days
     * from then until now. Zero gives "Today". For example, a value three calendar days back gives
     * "3 days ago".
     */
    public String getDays(String VDate){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date VoucherDate = null;
        long dy;
        String DaysDescription;
        try {
            // Anything after the tenth character, such as a time part, is ignored.
            VoucherDate = sdf.parse(VDate.substring(0,10));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The time of day is dropped from both dates, so a value from late yesterday still counts
        // as 1 day.
        dy = daysBetween(VoucherDate , new Date());

        if(dy == 0)
            DaysDescription = "Today";
        else
            DaysDescription = dy + " days ago";
        return DaysDescription;
    }

    /**
     * Counts calendar days by stepping the start forward one day until it is no longer before the
     * end. A start three days before the end loops three times. A start on or after the end gives
     * 0, never a negative count.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        // The loop runs once per day, so its cost grows with the gap between the two dates.
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }

        return daysBetween;
    }

    /**
     * Truncates the date to midnight in the default time zone, so daysBetween compares whole days
     * and not spans of 24 hours.
     */
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Binds MyChat rows to the chat item layout and reuses row views through ViewHolder. Binding
     * the last row also triggers paging through the fragment's shared pageNumber and
     * isLoadingMore.
     */
    public class All_Chats_ListView_Adapter extends ArrayAdapter<MyChat> {

        private Context context;
        private int layoutResourceId;
        private ImageLoader mImageLoader;
        /**
         * Replaced by the constructor argument. getChats passes chatsList, so data and chatsList
         * hold the same rows.
         */
        private ArrayList<MyChat> data = new ArrayList<MyChat>();

        public All_Chats_ListView_Adapter(Context context, int layoutResourceId, ArrayList<MyChat> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;
            // Reaching the last row requests the next page, unless that request is still out
            if(((getCount() - 1) == position) && !isLoadingMore){
                // With 10 rows, binding position 9 sets the flag, raises pageNumber, for example
                // from 1 to 2, and sends loadMoreChats once.
                isLoadingMore = true;
                pageNumber++;
                loadMoreChats();
            }

            // A new row is inflated only when there is no recycled view. Fonts are set once here
            // and kept by the recycled view.
            if(row == null)
            {
                holder = new ViewHolder();
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder.mNetworkImageView = (ImageView) row.findViewById(R.id.niv_ad_detail);
                holder.tvAdTitle = (TextView) row.findViewById(R.id.tvAdTitle);
                holder.tvSenderName = (TextView) row.findViewById(R.id.tvSenderName);
                holder.tvMessage = (TextView) row.findViewById(R.id.tvMessage);
                holder.tvTime = (TextView) row.findViewById(R.id.tvTime);
                holder.notification = (TextView) row.findViewById(R.id.tvNotificationChat);

                holder.tvAdTitle.setTypeface(MainActivity.osSemiBold);
                holder.tvSenderName.setTypeface(MainActivity.osRegular);
                holder.tvMessage.setTypeface(MainActivity.osRegular);
                holder.tvTime.setTypeface(MainActivity.osRegular);
                holder.notification.setTypeface(MainActivity.osRegular);
                // The holder is stored on the row so that a recycled row skips the findViewById
                // calls.
                row.setTag(holder);

            }
            else
            {
                // A recycled row already has its holder, so only the data changes below.
                holder = (ViewHolder)row.getTag();
            }

            MyChat item = data.get(position);
            final String imagePath = item.getAd_file();

            if (imagePath.equals("") || imagePath.equals("http://")) {
                // Both branches crop to the centre and draw the bitmap as a circle through a
                // RoundedBitmapDrawable.
                Glide.with(context).load(R.drawable.ic_no_image).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                Glide.with(context).load(imagePath).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }


            // Html.fromHtml strips tags and decodes entities before the length check.
            String title = Html.fromHtml(item.getAd_title()).toString();
            // A title of 30 characters shows its first 25 followed by "...". Titles of 25
            // characters or fewer are shown whole.
            if(title.length() > 25){
                holder.tvAdTitle.setText(title.substring(0,25) + "...");
            }
            else {
                holder.tvAdTitle.setText(title);
            }
            // If the current user sent the last message, the row names the receiver. Otherwise it
            // names the sender, so the other party is always shown.
            if (chatsList.get(position).getSender_user_id().toString().equals(String.valueOf(MainActivity.uas.getUser_id()))){
                holder.tvSenderName.setText(Html.fromHtml(item.getReceiver_user_name()).toString());
            } else {
                holder.tvSenderName.setText(Html.fromHtml(item.getSender_user_name()).toString());
            }
            holder.tvMessage.setText(Html.fromHtml(item.getMessage()).toString());
            // The time text comes from MainActivity.dateDiffer, not from getDays.
            holder.tvTime.setText(MainActivity.dateDiffer(item.getCreated_datetime()));

            int unreadCounter = item.getUnread_Messages();
            holder.notification.setVisibility(is_vis.get(position) == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            // The unread count decides the badge: a count above 0 shows it with that number, and 0
            // or less hides it.
            if(unreadCounter>0)
            {
                holder.notification.setVisibility(View.VISIBLE);
                holder.notification.setText(String.valueOf(item.getUnread_Messages()));
            }
            else
                holder.notification.setVisibility(View.INVISIBLE);

            // Records the badge state chosen for this position.
            is_vis.put(position,holder.notification.getVisibility());

            // The listener captures this position and reads chatsList when the tap happens.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ad id, the other party's id and the ad title are handed to the chat
                    // detail screen through static AppConfig fields.
                    AppConfig.chat_detail_ad_id =  String.valueOf(chatsList.get(position).getAd_id());

                    // The same sender test as above picks the other party's id and name for the
                    // detail screen and the action-bar title.
                    if (chatsList.get(position).getSender_user_id().toString().equals(String.valueOf(MainActivity.uas.getUser_id()))){
                        AppConfig.receiver_user_id =  String.valueOf(chatsList.get(position).getReceiver_user_id());
                        ((AppCompatActivity)context).getSupportActionBar().setTitle(chatsList.get(position).getReceiver_user_name());
                    } else {
                        AppConfig.receiver_user_id =  String.valueOf(chatsList.get(position).getSender_user_id());
                        ((AppCompatActivity)context).getSupportActionBar().setTitle(chatsList.get(position).getSender_user_name());
                    }
                    AppConfig.Ad_Title = String.valueOf(chatsList.get(position).getAd_title());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // Replaces the container with the detail fragment and adds the step to the
                    // back stack, so Back returns to this list.
                    transaction.replace(R.id.container, ChatDetailFragment.newInstance(String.valueOf(chatsList.get(position).getAd_id()), "")
                            , "ChatDetailFragment").addToBackStack(null).commit();
                    // The unread count is cleared only locally so that the badge hides at once.
                    // Nothing is sent to the server here.
                    chatsList.get(position).setUnread_Messages(0);
                    _All_Chats_ListView_Adapter.notifyDataSetChanged();
                }
            });

            return row;
        }

    }

    /**
     * Caches one row's child views, stored as the row's tag.
     */
    class ViewHolder {
        ImageView mNetworkImageView;
        TextView tvAdTitle;
        TextView tvSenderName;
        TextView tvMessage;
        TextView tvTime;
        TextView notification;
    }

    /**
     * Implemented by the parent fragment, which reloads the chats when the user swipes to refresh.
     */
    public interface RefreshChats {
        public boolean refreshChat();
    }
}
