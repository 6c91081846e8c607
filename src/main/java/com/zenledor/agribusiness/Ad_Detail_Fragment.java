/*
 * Shows one ad fetched from the server by its id. onCreateView inflates the layout and starts a
 * form-encoded POST, and the response fills the text views and a row of images through showAd.
 * Each image opens ImagesFullScreenViewActivity with all the ad's files as JSON and the tapped
 * index. The chat button shows only for a non-guest user who is not the seller. It either pops
 * back to the chat that opened this detail, or stores the ad, seller and title in AppConfig and
 * pushes ChatDetailFragment. A progress dialog covers the screen until one of the request
 * callbacks runs.
 */
package com.zenledor.agribusiness;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.AdsFiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad: its details and images; an image opens the full-screen pager and the chat button opens
 * the chat with the seller (or goes back to it when the ad was opened from that chat).
 */
public class Ad_Detail_Fragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the ad id; onCreate reads it back and getAdDetail
     * posts it as ad_id.
     */
    private static final String ARG_AD_ID = "adId";
    private static final String ARG_PARAM2 = "param2";

    private String adId;
    /**
     * Read once from AppConfig.isComingFromChat, which is cleared at once so that no later detail
     * takes it for its own.
     */
    private boolean comingFromChat;
    private TextView tvTitle, tvPrice, tvLocation, tvSeller, tvTime;
    private LinearLayout llImages;
    private Button btnChat;
    private ProgressDialog pDialog;
    private OnFragmentInteractionListener mListener;

    public Ad_Detail_Fragment() {
        // Required empty public constructor
    }

    /**
     * The id goes into the arguments bundle rather than a constructor, so it survives the
     * framework re-creating the fragment with the empty constructor.
     */
    public static Ad_Detail_Fragment newInstance(String adId, String param2) {
        Ad_Detail_Fragment fragment = new Ad_Detail_Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_AD_ID, adId);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            adId = getArguments().getString(ARG_AD_ID);
        comingFromChat = AppConfig.isComingFromChat;
        AppConfig.isComingFromChat = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ad_detail, container, false);
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
        tvLocation = (TextView) rootView.findViewById(R.id.tvLocation);
        tvSeller = (TextView) rootView.findViewById(R.id.tvSeller);
        tvTime = (TextView) rootView.findViewById(R.id.tvTime);
        llImages = (LinearLayout) rootView.findViewById(R.id.llImages);
        btnChat = (Button) rootView.findViewById(R.id.btnChat);
        tvTitle.setTypeface(MainActivity.osSemiBold);
        // Hidden until showAd has compared the seller with the current user, so a failed or
        // non-200 load never offers chat.
        btnChat.setVisibility(View.GONE);
        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog only goes away when one of the request callbacks dismisses
        // it.
        pDialog.setCancelable(false);
        // Runs on every view creation, so returning to this fragment from the back stack fetches
        // the ad again.
        getAdDetail();
        return rootView;
    }

    private void getAdDetail() {
        pDialog.setMessage("Loading...");
        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_GET_AD_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before the isAdded check, so the dialog closes even when the fragment
                // has meanwhile left its activity.
                pDialog.dismiss();
                // Volley can deliver after the fragment is detached; getActivity would then be
                // null and the views no longer on screen.
                if (!isAdded())
                    return;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getDouble accepts 200 or 200.0 (or the string "200"); any other code shows
                    // the server's status_message instead.
                    if (jObj.getDouble("status_code") == 200)
                        showAd(jObj.getJSONObject("data"));
                    else
                        Toast.makeText(getActivity(), jObj.getString("status_message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    // A malformed body or missing key is only logged; since showAd fills fields in
                    // order, an exception partway leaves the earlier ones set.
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
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ad_id", adId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag marks this screen's request in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, "req_get_ad_detail");
    }

    private void showAd(JSONObject ad) throws JSONException {
        final String title = ad.getString("title");
        final String sellerId = ad.getString("created_by");
        // Html.fromHtml decodes entities and drops tags, so "Rice &amp; Wheat" shows as "Rice &
        // Wheat".
        tvTitle.setText(Html.fromHtml(title).toString());
        // Both prices are truncated to whole numbers and joined by a hyphen: min 1500.75 and max
        // 2000 show as "1500-2000".
        tvPrice.setText((int) ad.getDouble("min_price") + "-" + (int) ad.getDouble("max_price"));
        tvLocation.setText(ad.getString("location"));
        tvSeller.setText(ad.getString("name"));
        tvTime.setText(MainActivity.dateDiffer(ad.getString("created_datetime")));

        // Final and captured by every image's listener, so each tap sends the whole list; only the
        // index differs.
        final ArrayList<AdsFiles> files = new ArrayList<>();
        JSONArray innerElem = ad.getJSONArray("files");
        for (int i = 0; i < innerElem.length(); i++) {
            AdsFiles file = new AdsFiles();
            file.setAd_file_id(innerElem.getJSONObject(i).getInt("ad_file_id"));
            file.setFile_path(innerElem.getJSONObject(i).getString("file_path"));
            files.add(file);
        }
        // Cleared first so that running showAd again does not add a second set of images.
        llImages.removeAllViews();
        for (int i = 0; i < files.size(); i++) {
            // A copy of i that the click listener can capture, since an anonymous class may use
            // only effectively final locals.
            final int position = i;
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.ad_detail_image, llImages, false);
            Glide.with(this).load(files.get(i).getFile_path()).error(R.drawable.ic_no_image).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ImagesFullScreenViewActivity.class);
                    // The file list travels as a Gson JSON string, with the tapped index
                    // alongside, so the full-screen view can open at that image.
                    intent.putExtra("images_paths", new Gson().toJson(files));
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });
            llImages.addView(imageView);
        }

        // Guests and the seller have no one to chat with here.
        if (AppConfig.guest || MainActivity.uas == null || sellerId.equals(String.valueOf(MainActivity.uas.getUser_id())))
            return;
        btnChat.setVisibility(View.VISIBLE);
        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this detail was opened from the seller's chat, popping the back stack
                // returns to that chat instead of stacking a second one.
                if (comingFromChat) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return;
                }
                // These AppConfig fields are filled before ChatDetailFragment is created and
                // committed.
                AppConfig.chat_detail_ad_id = adId;
                AppConfig.receiver_user_id = sellerId;
                AppConfig.Ad_Title = title;
                // Added to the back stack so Back returns to this detail.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ChatDetailFragment.newInstance(adId, ""), "ChatDetailFragment")
                        .addToBackStack(null).commit();
            }
        });
    }

    /**
     * The host activity must implement the listener; otherwise attaching fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
