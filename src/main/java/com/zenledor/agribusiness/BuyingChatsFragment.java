/*
 * Fetches the signed-in user's "buying" chat threads from a server one page at a time and shows
 * them in a list of rows that can be tapped. onCreateView builds the view once, resets the shared
 * chatsList and pageNumber, and calls getChats; on a 200 reply getChats refills chatsList and
 * installs a new adapter over that same list. When the adapter binds the last row it bumps
 * pageNumber and calls loadMoreChats, which appends the next page and notifies the adapter, or
 * steps pageNumber back when the page fails. A swipe refresh is handed to the parent fragment
 * through refreshChat. Tapping a row stores the ad id, the other party's id and the ad title in
 * AppConfig static fields, then swaps in a ChatDetailFragment.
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
 * {@link BuyingChatsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BuyingChatsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BuyingChatsFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag used by both request paths.
     */
    static private final String TAG = "All Chats Activity";
    /**
     * Static, so every instance shares one list. onCreateView replaces it when it builds a view,
     * getChats clears and refills it, and loadMoreChats appends to it. The adapter is built over
     * this same object, so these changes are what the rows show.
     */
    private static ArrayList<MyChat> chatsList;
    /**
     * The page sent as page_number, shared by all instances. It is 1 again when a view is built,
     * goes up by one when the last row is bound, and down by one when a later page fails or gets
     * a non-200 reply. The reply handler keeps it at 1 or more.
     */
    public static int pageNumber = 1;
    /**
     * True while a loadMoreChats request is out, so binding the last row again asks for no page.
     */
    private boolean isLoadingMore;
    /**
     * Gets its adapter only in getChats, and only when the first page has at least one row.
     */
    ListView lv_all;
    /**
     * Null until getChats installs it. loadMoreChats calls notifyDataSetChanged on it and is
     * itself reached only from this adapter's getView.
     */
    Buying_Chats_ListView_Adapter buyingChats_ListView_Adapter;

    private String mParam1;
    private String mParam2;

    /**
     * Set from the host activity in onAttach and cleared in onDetach, so onButtonPressed does
     * nothing while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Cached so that a later onCreateView returns the built view without fetching the chats again.
     */
    private View rootView;
    /**
     * Cannot be cancelled by the user. getChats shows it and both reply handlers dismiss it.
     */
    private ProgressDialog pDialog;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Maps a row position to the badge visibility recorded the last time that row was bound.
     */
    SparseIntArray is_vis=new SparseIntArray();
    /**
     * The parent fragment, cast in onAttach. A swipe refresh calls its refreshChat instead of
     * reloading here.
     */
    private AllChats.RefreshChats refreshChats;
    public BuyingChatsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BuyingChatsFragment.
     */
    public static BuyingChatsFragment newInstance(String param1, String param2) {
        BuyingChatsFragment fragment = new BuyingChatsFragment();
        // The two strings go into the arguments bundle rather than fields, so onCreate can read
        // them back when the framework recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor, and the two
        // fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, the list reset and the first fetch run only on the first call for this
        // instance.
        if (rootView == null) {
        rootView=inflater.inflate(R.layout.fragment_buying_chats, container, false);
        lv_all=(ListView)rootView.findViewById(R.id.lv_all_my_chat);
            swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
            // A fresh list and page 1 here mean the first request asks for page 1 and the rows
            // start empty.
            chatsList=new ArrayList<MyChat>();
            pageNumber = 1;

        // Runs before the refresh listener is attached, so its isRefreshing check is false here
        // and the dialog is shown.
        getChats();
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped straight away instead of waiting for the parent's
                    // reload to finish.
                    refreshChats.refreshChat();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        return rootView;
    }

    /**
     * Must be implemented by any activity hosting this fragment, or onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Forwards the uri to the host activity, but only while a listener is attached.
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
            // A host activity that does not implement the interface fails here, and the exception
            // names that activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try {
            // The parent fragment must implement AllChats.RefreshChats, or attaching fails with a
            // ClassCastException.
            refreshChats = (AllChats.RefreshChats) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement RefreshChats");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the activity listener is cleared; refreshChats keeps its reference.
        mListener = null;
    }



    /**
     * Loads page pageNumber (1 after onCreateView) and replaces the list contents with it. A reply
     * with a 200 status_code refills chatsList; any other code shows the server's status_message;
     * a parse or network failure shows a toast.
     */
    private void getChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_buying_chats";

        pDialog.setMessage("Loading...");
        // During a pull-to-refresh the swipe spinner is already visible, so the blocking dialog is
        // left hidden.
        if (!swipeRefreshLayout.isRefreshing()) {
            showDialog();
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_GET_MY_CHATS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment is detached, when getActivity would no
                // longer give a context for the toasts, so it is dropped.
                if (!isAdded())
                    return;
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                hideDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The code is read as a double and compared with 200.0, so a reply of 200 or
                    // 200.0 counts as success.
                    double  status_code=jObj.getDouble("status_code");
                    if (status_code==200.0)
                    {
                        // Clearing first makes a reload replace the rows instead of adding to
                        // them.
                        chatsList.clear();
                        JSONObject vr;

                        JSONArray innerElem = jObj.getJSONArray("data");
                        // With an empty data array the list stays cleared and no adapter is
                        // installed.
                        if (innerElem.length() != 0) {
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
                                if (chats.getReceiver_user_image().trim().length() == 0) chats.setReceiver_user_image("http://");
                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));
                                if (chats.getSender_user_image().trim().length() == 0) chats.setSender_user_image("http://");
                                chats.setAd_file(vr.getString("ad_file"));
                                if (chats.getAd_file().trim().length() == 0) chats.setAd_file("http://");
                                chats.setStatus(vr.getString("status"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setUnread_Messages(vr.getInt("total_unread_messages"));
                                chatsList.add(chats);
                            }

                            // A new adapter is built on every successful first page, always over
                            // the shared chatsList.
                            buyingChats_ListView_Adapter = new Buying_Chats_ListView_Adapter(getActivity(), R.layout.lv_item_my_chat_all, chatsList);

                            lv_all.setAdapter(buyingChats_ListView_Adapter);
                }
                    } else {
                        // A reply without status_message throws JSONException, which the catch
                        // below reports.
                        String status_message=jObj.getString("status_message");
                        Toast toast = Toast.makeText(getActivity(), status_message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // A missing or mistyped key in any row stops the loop at that row. The rows
                    // added before it stay in chatsList, but no adapter is installed for them.
                    Toast toast = Toast.makeText(getActivity(), "Could not read the server's reply", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Stops the swipe spinner after every parsed reply, whether it succeeded or not.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                if(error != null) {
                    // MainActivity.getError turns the Volley error into the text shown in the
                    // toast.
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
                // Session details come from MainActivity.uas. The status value "buying" picks this
                // list's kind of thread.
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token",  MainActivity.uas.getToken());
                params.put("status",  "buying");
                // Volley builds the body when it sends the request, so this is the pageNumber
                // value at that moment.
                params.put("page_number",  String.valueOf(pageNumber));

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Declares the form encoding that Volley uses for the getParams body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Each attempt waits 15 seconds, then Volley's default retry count and backoff multiplier
        // apply.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Appends the page named by pageNumber, which getView has already increased, to chatsList.
     * Failure or a non-200 reply steps pageNumber back so the same page can be asked for again.
     */
    private void loadMoreChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_more_buying_chats";


        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_GET_MY_CHATS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded())
                    return;
                // Cleared before parsing, so whatever the outcome, the next bind of the last row
                // may start another request.
                isLoadingMore = false;
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                hideDialog();
                // Rows of a page that fails to parse are dropped again, so the page can be asked for
                // once more.
                int loaded = chatsList.size();
                try {
                    JSONObject jObj = new JSONObject(response);
                    double  status_code=jObj.getDouble("status_code");
                    if (status_code==200.0)
                    {
                        JSONObject vr;

                        JSONArray innerElem = jObj.getJSONArray("data");
                        // An empty page on a 200 reply adds nothing and leaves pageNumber raised.
                        // For example, if page 3 is empty, the next bind of the still-last row
                        // asks for page 4.
                        if (innerElem.length() != 0) {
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
                                if (chats.getReceiver_user_image().trim().length() == 0) chats.setReceiver_user_image("http://");
                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));
                                if (chats.getSender_user_image().trim().length() == 0) chats.setSender_user_image("http://");
                                chats.setAd_file(vr.getString("ad_file"));
                                if (chats.getAd_file().trim().length() == 0) chats.setAd_file("http://");
                                chats.setStatus(vr.getString("status"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setUnread_Messages(vr.getInt("total_unread_messages"));

                                chatsList.add(chats);
                            }
                            // The adapter is backed by chatsList, so this redraw is enough to show
                            // the new rows.
                            buyingChats_ListView_Adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No more pages: step back to the last page that loaded
                        pageNumber--;
                        // Keeps the counter at 1 or more. From 2 it drops to 1; from 1 it would
                        // reach 0 and is put back to 1.
                        if (pageNumber == 0) pageNumber = 1;
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Removes the rows this page added before parsing failed. With 20 rows loaded,
                    // a page that fails on its fifth row has added 4, and subList(20, 24) is
                    // cleared to get back to 20.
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
                pageNumber--;
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                if(error != null) {
                    // Same error text and toast as the first-page path, but there is no swipe
                    // spinner to stop here.
                    String errorMessage = MainActivity.getError(error);
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                hideDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to chats url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token",  MainActivity.uas.getToken());
                params.put("status",  "buying");
                // This is one past the last page that loaded. After page 1, binding its last row
                // sends 2.
                params.put("page_number",  String.valueOf(pageNumber));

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
     * The isShowing check keeps a repeated call from showing the dialog again.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Safe to call when nothing is showing, which happens on the load-more path because that path
     * never shows the dialog.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();


    }

    /**
     * An inner class, so it reads and writes the fragment's isLoadingMore, pageNumber, chatsList
     * and is_vis directly.
     */
    public class Buying_Chats_ListView_Adapter extends ArrayAdapter<MyChat> {

        private Context context;
        private int layoutResourceId;
        /**
         * The constructor overwrites this list with the one it is given, which is chatsList when
         * the adapter is built in getChats.
         */
        private ArrayList<MyChat> data = new ArrayList<MyChat>();
        private ImageLoader mImageLoader;
        public Buying_Chats_ListView_Adapter(Context context, int layoutResourceId, ArrayList<MyChat> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reaching the last row requests the next page, unless that request is still out
            if ((getCount()-1)==position && !isLoadingMore)
            {
                isLoadingMore = true;
                // Raised before the request is queued because getParams reads it when the request
                // is sent. With 20 rows, binding position 19 moves the page from 1 to 2.
                pageNumber++;
                loadMoreChats();
            }
            ViewHolder holder;

            // A new row view is inflated and its children looked up once. A recycled view brings
            // its ViewHolder back through its tag.
            if (convertView == null) {
                holder = new ViewHolder();

                // Casting context to Activity works because getChats builds the adapter with
                // getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder.mNetworkImageView = (ImageView) convertView
                        .findViewById(R.id.niv_ad_detail);

                holder.tvAdTitle = (TextView) convertView.findViewById(R.id.tvAdTitle);
                holder.tvSenderName = (TextView) convertView.findViewById(R.id.tvSenderName);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.notification = (TextView) convertView.findViewById(R.id.tvNotificationChat);

                // Typefaces are set once per inflated view, since recycled views keep them.
                holder.tvAdTitle.setTypeface(MainActivity.osSemiBold);
                holder.tvSenderName.setTypeface(MainActivity.osRegular);
                holder.tvMessage.setTypeface(MainActivity.osRegular);
                holder.tvTime.setTypeface(MainActivity.osRegular);
                holder.notification.setTypeface(MainActivity.osRegular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final MyChat item = data.get(position);
            final String imagePath=item.getAd_file();

            if (!imagePath.equals("") && !imagePath.equals("http://"))
            {

                final ViewHolder holder1 = holder;
                // Glide loads the bitmap and center-crops it. setResource wraps it in a circular
                // RoundedBitmapDrawable before setting it on the row's image view. holder1 is a
                // final copy so the anonymous target can use it.
                Glide.with(context).load(imagePath).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                    @Override protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder1.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });

            }
            else
            {
                final ViewHolder holder1 = holder;
                // The placeholder goes through the same circular crop, so rows with and without an
                // image look alike.
                Glide.with(context).load(R.drawable.ic_no_image).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                    @Override protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder1.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
            // Html.fromHtml decodes markup and entities. A title longer than 25 characters keeps
            // its first 25 plus "...", so 30 characters become 25 and an ellipsis.
            final String  title = Html.fromHtml(item.getAd_title()).toString() ;
            if(title.length() > 25)
                holder.tvAdTitle.setText(title.substring(0, 25)+"...");
            else
                holder.tvAdTitle.setText(title);

            // The row shows the other party. When the signed-in user's id matches sender_user_id,
            // compared as strings, the receiver's name is shown; otherwise the sender's is.
            if(chatsList.get(position).getSender_user_id().toString().equals(String.valueOf(MainActivity.uas.getUser_id())))
                holder.tvSenderName.setText(Html.fromHtml(item.getReceiver_user_name()).toString());
            else
                holder.tvSenderName.setText(Html.fromHtml(item.getSender_user_name()).toString());

            holder.tvMessage.setText(Html.fromHtml(item.getMessage()).toString());

            // The time text comes from MainActivity.dateDiffer applied to created_datetime.
            holder.tvTime.setText(MainActivity.dateDiffer(item.getCreated_datetime()));
            int unreadCounter=item.getUnread_Messages();
            // A position not yet in is_vis reads as 0, which equals View.VISIBLE. The unread check
            // below then sets the final visibility in every case.
            holder.notification.setVisibility((is_vis.get(position)==View.VISIBLE) ? View.VISIBLE : View.INVISIBLE);
            // A positive count shows the badge with that number, so 3 unread gives "3". Zero or
            // less hides the badge but keeps its space.
            if(unreadCounter > 0){
                holder.notification.setVisibility(View.VISIBLE);
                holder.notification.setText(String.valueOf(item.getUnread_Messages()));
            }
            else
            {
                holder.notification.setVisibility(View.INVISIBLE);
            }
            // Stores the visibility just chosen for this position, to be read on the next bind.
            is_vis.put(position, holder.notification.getVisibility());

            // Set on every bind so the listener uses the current position of this recycled view.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // These AppConfig statics carry the chat's context to the detail screen. The
                    // other party's id is chosen with the same sender-match rule as the name.
                    AppConfig.chat_detail_ad_id=String.valueOf(chatsList.get(position).getAd_id());
                    if(chatsList.get(position).getSender_user_id().toString().equals(String.valueOf(MainActivity.uas.getUser_id())))
                    {
                        AppConfig.receiver_user_id=String.valueOf(chatsList.get(position).getReceiver_user_id());
                        ((AppCompatActivity)context).getSupportActionBar().setTitle(chatsList.get(position).getReceiver_user_name());
                    }
                    else
                    {
                        AppConfig.receiver_user_id=String.valueOf(chatsList.get(position).getSender_user_id());
                        ((AppCompatActivity)context).getSupportActionBar().setTitle(chatsList.get(position).getSender_user_name());
                    }
                    AppConfig.Ad_Title=String.valueOf(chatsList.get(position).getAd_title());
                    // Added to the back stack so Back returns to this list. The fragment replaces
                    // R.id.container under the tag "ChatDetailFragment" and gets the ad id as its
                    // first argument.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null);
                    transaction.replace(R.id.container, ChatDetailFragment.newInstance(String.valueOf(chatsList.get(position).getAd_id()), ""), "ChatDetailFragment").commit();
                }

            });
            return convertView;
        }
    }
    /**
     * Holds a row view's child views so getView does not look them up again for recycled rows.
     */
    class ViewHolder {
        ImageView mNetworkImageView;
        TextView tvAdTitle;
        TextView tvSenderName;
        TextView tvMessage,tvTime;
        TextView notification;
    }
    /**
     * Reads the first 10 characters as yyyy-MM-dd in the US locale and counts whole days from then
     * until today. Zero gives "Today"; any other count n gives "n days ago", so a date three days
     * back reads "3 days ago".
     */
    public String getDays(String VDate) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date VoucherDate = null;
        try {
            VoucherDate = sdf.parse(VDate.substring(0,10));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A date after today also gives 0 here, so it reads "Today".
        long dy= daysBetween(VoucherDate, new Date());
        String DaysDescription;
        if(dy==0)
        {
            DaysDescription="Today";
        }
        else
        {
            DaysDescription=dy +" days ago";
        }
        return DaysDescription;
    }
    /**
     * Moves both dates to midnight, then adds one day to the start until it is no longer before
     * the end, counting each step. A start two calendar days before the end gives 2. A start on or
     * after the end gives 0, and the loop takes one step for each day between them.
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

    public static Calendar getDatePart(Date date){
        // Calendar.getInstance uses the default time zone, so midnight and the day boundaries are
        // local ones.
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }
}
