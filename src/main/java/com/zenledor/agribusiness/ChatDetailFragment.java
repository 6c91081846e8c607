/*
 * Shows the chat thread for one ad. It loads messages from a server with form-encoded POST
 * requests, lists them, sends typed messages, and offers a voice-recording dialog and an
 * image-picker preview dialog. Fetched messages go into the static chatsList; sort() then refills
 * sortedChatsList in reverse order, and the adapter draws from that list, so every load path calls
 * sort() before the list is redrawn. Index 0 of chatsList anchors "next" refreshes, and its last
 * element anchors "previous" loads through AppConfig.last_ad_id. A Timer polls every 20 seconds,
 * and the adapter itself starts an older-page load when it draws the row with that anchor id. The
 * buttons of the main view and of both dialogs all register this fragment, so one onClick switch
 * handles every tap.
 */
package com.zenledor.agribusiness;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.zenledor.agribusiness.helper.CircledNetworkImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import model.MyChat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * True only between a successful MediaRecorder.start() and the first stop. Every stop path
     * checks and clears it before calling stop() and release(), so a recorder is stopped and
     * released at most once, and a recorder that failed to start is never stopped.
     */
    public boolean isRecording = false;
    private TextView tvAdTitle;
    /**
     * One non-cancelable progress dialog, shared by getChats and sendMessage. Because it cannot be
     * dismissed by the user, each request path must hide it on success, on parse failure and on
     * network error.
     */
    private ProgressDialog pDialog;
    private static final String TAG = "Chat Detail Activity";
    private EditText etMessage;
    /**
     * While a send is in flight, btnSend has no click listener. Every branch of sendMessage's
     * response and error listeners attaches it again, which blocks a second send of the same text.
     */
    private ImageView btnSend, btnImage, btnVoice;

    /**
     * Label inside the recording dialog, looked up again each time the dialog is built.
     * TimerSetter writes the elapsed seconds into it.
     */
    private TextView tvRecordTimer;

    /**
     * Both dialogs are created fresh each time they are shown. The onClick cases that dismiss them
     * by button id assume the matching dialog has been built first.
     */
    Dialog dialogRecording, imageDialog;

    /**
     * Polling timer, created on the first inflation and cancelled in onDestroy.
     */
    Timer notifyTimer;

    /**
     * Drives the on-screen recording clock. It is cancelled with interruption whenever recording
     * stops or the fragment pauses.
     */
    TimerSetter timerSetter;

    static Vibrator vibrator;

    /**
     * Id of the ad, read from the arguments. Tapping the title opens the ad detail only when this
     * is non-empty.
     */
    String idOfChatAd = "";

    ListView listView;

    /**
     * Static, so it is shared across instances; onCreateView replaces it on first inflation. Its
     * first element gives the id sent with "next" refreshes, and its last element becomes
     * AppConfig.last_ad_id for "previous" loads.
     */
    private static ArrayList<MyChat> chatsList;
    /**
     * Reversed copy of chatsList and the list the adapter is built on. sort() refills this same
     * object, so notifyDataSetChanged sees the new contents without a new adapter.
     */
    static ArrayList<MyChat> sortedChatsList;

    Chat_Message_List_Adapter chat_message_list_adapter;

    /**
     * Trimmed text of the latest send. Failure paths put it back into the input box so the user
     * can resend without retyping.
     */
    String sendingFailedMessageString;

    // Set while a load-more request is pending, so drawing the oldest row again sends no other.
    boolean isLoadingMore = false;

    SparseBooleanArray is_coming;

    private static final String ID_OF_CHAT_AD = "idOfChatAd";
    private static final String ARG_PARAM2 = "param2";

    private String mParam2;

    /**
     * Host callback, set in onAttach and cleared in onDetach, so onButtonPressed forwards only
     * while attached.
     */
    private OnFragmentInteractionListener mListener;

    public ChatDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both strings into the arguments bundle, which onCreate reads back. Arguments are kept
     * when the system recreates the fragment through the empty constructor.
     */
    public static ChatDetailFragment newInstance(String idOfChatAd, String param2) {
        ChatDetailFragment fragment = new ChatDetailFragment();
        Bundle args = new Bundle();
        args.putString(ID_OF_CHAT_AD, idOfChatAd);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment was built without newInstance there are no arguments, so idOfChatAd
        // stays "" and the title tap does nothing.
        if (getArguments() != null) {
            idOfChatAd = getArguments().getString(ID_OF_CHAT_AD);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view destruction, for example when this fragment comes back from the
        // back stack. The cached view is then returned, so inflation, the first load and the timer
        // start happen once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_chat_detail, container, false);
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            listView = (ListView) rootView.findViewById(R.id.lv_messages_chat_conversation);
            etMessage = (EditText) rootView.findViewById(R.id.et_chat_conversation);
            btnSend = (ImageView) rootView.findViewById(R.id.btnSend);
            btnImage = (ImageView) rootView.findViewById(R.id.btnImage);
            btnVoice = (ImageView) rootView.findViewById(R.id.btnVoice);
            tvAdTitle = (TextView) rootView.findViewById(R.id.tvAdTitle);
            tvAdTitle.setTypeface(MainActivity.latoBold);
            // Html.fromHtml(...).toString() turns markup and entities in the stored title into
            // plain characters.
            tvAdTitle.setText(Html.fromHtml(AppConfig.Ad_Title).toString());
            pDialog = new ProgressDialog(getActivity());
            pDialog.setCancelable(false);

            // Both lists are replaced on first inflation, so a new instance never shows a previous
            // instance's messages, even though chatsList is static.
            sortedChatsList = new ArrayList<>();
            chatsList = new ArrayList<>();

            // The full load runs before the buttons are wired. Until it returns and binds an
            // adapter, the list stays empty.
            getChats();

            btnSend.setOnClickListener(this);
            btnImage.setOnClickListener(this);
            btnVoice.setOnClickListener(this);
            tvAdTitle.setOnClickListener(this);

            notifyTimer = new Timer();
            MessageUpdate messageUpdate = new MessageUpdate();
            // The first tick comes after 20 000 ms and then every 20 000 ms. Ticks run on the
            // Timer's own thread, which is why MessageUpdate posts its work to the UI thread.
            notifyTimer.schedule(messageUpdate, 20000, 20000);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Chat Detail");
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

    @Override
    public void onClick(View v) {
        // Views from the main layout and from both dialogs share this listener, so dialog button
        // ids are handled here as well.
        switch (v.getId()) {
            case R.id.btnCancelRecording:
                // MediaRecorder.stop() throws IllegalStateException on a recorder that never
                // started, so stop and release run only while isRecording is set. The dialog is
                // dismissed either way.
                if (isRecording) {
                    isRecording = false;
                    myAudioRecorder.stop();
                    myAudioRecorder.release();
                    timerSetter.cancel(true);
                }
                dialogRecording.dismiss();
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnSendRecording:
                dialogRecording.dismiss();
                // The stopping steps match the cancel case, but here the dialog is dismissed
                // first. The recording stays at the file path set in startRecording.
                if (isRecording) {
                    isRecording = false;
                    myAudioRecorder.stop();
                    myAudioRecorder.release();
                    timerSetter.cancel(true);
                }
                Toast.makeText(getActivity(), "Recorded", Toast.LENGTH_SHORT).show();
                break;

            case R.id.tvAdTitle:
                if (idOfChatAd != null && !idOfChatAd.equals("")) {
                    // Set before the transaction so the ad detail screen can see it was opened
                    // from a chat. The back-stack entry makes Back return here, where the cached
                    // rootView is reused.
                    AppConfig.isComingFromChat = true;
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.container, Ad_Detail_Fragment.newInstance(idOfChatAd,""),
                            "Ad_Detail_Fragment").addToBackStack(null)
                            .commit();
                }
                break;

            case R.id.btnSend:
                // Whitespace-only input trims to length 0, so "   " shows the prompt and sends
                // nothing.
                if (etMessage.getText().toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(getActivity(), "Enter message", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The text is saved before the box is cleared so the failure branches of
                    // sendMessage can restore it.
                    sendingFailedMessageString = etMessage.getText().toString().trim();
                    etMessage.setText("");
                    sendMessage(sendingFailedMessageString);
                    // The listener is removed after the request is queued; sendMessage's listeners
                    // attach it again on every outcome.
                    btnSend.setOnClickListener(null);
                }
                break;

            case R.id.btnVoice:
                showRecordingDialog();
                break;

            case R.id.btnImage:
                // onActivityResult matches the same request code, 7000.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 7000);
                break;

            case R.id.btnCancelImage:
                imageDialog.dismiss();
                Toast.makeText(getActivity(), "Image Cancelled", Toast.LENGTH_SHORT).show();
                break;

            case R.id.btnSendImage:
                imageDialog.dismiss();
                Toast.makeText(getActivity(), "Sent", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 7000 that carries data and resolves to a
        // file path opens the preview.
        if (requestCode == 7000 && resultCode == Activity.RESULT_OK && data != null) {
            // getAbsolutePath returns null when no MediaStore row matches, and then no preview is
            // shown.
            String path = getAbsolutePath(data.getData());
            if (path != null)
                showImageDialog(path);
        }
    }

    /**
     * Maps a picked image Uri to a file path through the DATA column of MediaStore. On KitKat and
     * later it takes the Uri's last path segment and uses the part after the first colon if there
     * is one, otherwise the whole segment. It then queries the images table chosen by getUri for
     * that _ID. Example: "image:42" splits into ["image","42"], so the id is "42"; a segment "42"
     * gives "42" too. An empty segment splits to [""], so the id is "", no query runs, and the
     * result is null.
     */
    public String getAbsolutePath(Uri uri) {
        String path = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String id = "";
            if (uri.getLastPathSegment().split(":").length > 1)
                id = uri.getLastPathSegment().split(":")[1];
            else if (uri.getLastPathSegment().split(":").length > 0)
                id = uri.getLastPathSegment().split(":")[0];

            if (id.length() > 0) {
                final String[] imageColumns = {MediaStore.Images.Media.DATA};
                final String imageOrderBy = null;
                Uri tempUri = getUri();
                Cursor imageCursor = getActivity().getContentResolver().query(tempUri, imageColumns,
                        MediaStore.Images.Media._ID + "=" + id, null, imageOrderBy);
                if (imageCursor != null && imageCursor.moveToFirst())
                    path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // The cursor is closed whether or not a row was found.
                if (imageCursor != null)
                    imageCursor.close();
            }
        } else {
            // Before KitKat the picked Uri points straight into MediaStore, so it is queried
            // directly for the DATA column.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider's result
                // has no DATA column.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst())
                    path = cursor.getString(column_index);
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Uses the external images table while external storage is mounted, and the internal one
     * otherwise. The KitKat branch of getAbsolutePath looks up the extracted _ID in the table
     * returned here.
     */
    private Uri getUri() {
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the clock here keeps its background loop from running while the screen is
        // hidden. Cancelling it a second time below only returns false.
        if (timerSetter != null)
            timerSetter.cancel(true);

        // Any live recording is stopped and released so the microphone is freed when the fragment
        // leaves the foreground. The recording dialog itself stays open.
        if (isRecording) {
            isRecording = false;
            myAudioRecorder.stop();
            myAudioRecorder.release();
            timerSetter.cancel(true);
        }
    }

    /**
     * Full load. It shows the progress dialog and POSTs with empty last_ad_id and type. On status
     * 200 it replaces chatsList and records the last element's id in AppConfig.last_ad_id. It then
     * reverses the list into sortedChatsList and binds a new adapter. An empty data array leaves
     * the list empty and no adapter is bound, so the next poll calls getChats again rather than
     * refreshChats.
     */
    private void getChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_Chats";

        pDialog.setMessage("Loading...");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS_DETAIL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                // The dialog is hidden before parsing, so a malformed body cannot leave the
                // non-cancelable dialog on screen.
                hideDialog();

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getDouble accepts an integer or decimal JSON number. A missing status_code
                    // throws JSONException, which the catch below only logs.
                    double status_code = jObj.getDouble("status_code");

                    if (status_code == 200) {
                        // The list is cleared only on status 200, so any other status keeps the
                        // messages already shown.
                        chatsList.clear();
                        JSONArray innerElem = jObj.getJSONArray("data");
                        if (innerElem.length() == 0) {

                        } else {
                            for (int i = 0; i < innerElem.length(); i++) {
                                JSONObject vr = innerElem.getJSONObject(i);
                                MyChat chats = new MyChat();
                                chats.setChat_message_id(vr.getInt("chat_message_id"));
                                chats.setMessage(vr.getString("message"));
                                chats.setChat_message_status_id(vr.getString("chat_message_status_id"));
                                chats.setChat_message_status(vr.getString("chat_message_status"));
                                chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                chats.setReceiver_user_image(vr.getString("receiver_user_image"));
                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));
                                chats.setMessage_file(vr.getString("message_file"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setIs_current_user(vr.getInt("is_current_user"));

                                // Both branches store the sender's image URL as imageUrl.
                                if (chats.is_current_user() == 1) {
                                    chats.setImageUrl(vr.getString("sender_user_image"));
                                } else {
                                    chats.setImageUrl(chats.getSender_user_image());
                                }

                                chatsList.add(chats);
                            }

                            if (chatsList.size() > 0) {
                                // The last element's id is the anchor for the next "previous"
                                // request and the id that getView watches to start it.
                                AppConfig.last_ad_id = String.valueOf(chatsList.get(chatsList.size() - 1).getChat_message_id());

                                sort();

                                // The layout id passed here only satisfies ArrayAdapter, since
                                // getView inflates the in or out layout by row type.
                                chat_message_list_adapter = new Chat_Message_List_Adapter(getActivity(),
                                        R.layout.message_out_chat_conversation, sortedChatsList);

                                listView.setAdapter(chat_message_list_adapter);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                if (error != null) {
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
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("ad_id", AppConfig.chat_detail_ad_id);
                params.put("last_ad_id", "");
                params.put("type", "");
                params.put("sr_user_id", AppConfig.receiver_user_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Each attempt times out after 15 000 ms, with Volley's default retry count and backoff
        // multiplier; all four requests in this class use the same policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Background poll for newer messages, with no progress dialog and no error toast. getParams
     * sends the id at chatsList index 0 with type "next", so chatsList must be non-empty when the
     * request is built; both callers check its size first. Each returned item is inserted at index
     * 0. A response [A, B] therefore ends with B at index 0 and A at index 1, ahead of the older
     * entries.
     */
    private void refreshChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_Chats";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS_DETAIL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Browse Chats Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    double status_code = jObj.getDouble("status_code");

                    if (status_code == 200) {
                        JSONArray innerElem = jObj.getJSONArray("data");
                        if (innerElem.length() == 0) {

                        } else {
                            int moreAdded = 0;
                            // Read before the list grows, so the selection can be shifted by the
                            // number of rows added.
                            int currentPositionOfCursor = listView.getFirstVisiblePosition();
                            for (int i = 0; i < innerElem.length(); i++) {
                                JSONObject vr = innerElem.getJSONObject(i);
                                MyChat chats = new MyChat();
                                chats.setChat_message_id(vr.getInt("chat_message_id"));
                                chats.setMessage(vr.getString("message"));
                                chats.setChat_message_status_id(vr.getString("chat_message_status_id"));
                                chats.setChat_message_status(vr.getString("chat_message_status"));
                                chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                chats.setReceiver_user_image(vr.getString("receiver_user_image"));
                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));
                                chats.setMessage_file(vr.getString("message_file"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setIs_current_user(vr.getInt("is_current_user"));

                                if (chats.is_current_user() == 1) {
                                    chats.setImageUrl(vr.getString("sender_user_image"));
                                } else {
                                    chats.setImageUrl(chats.getSender_user_image());
                                }
                                chatsList.add(0, chats);
                                moreAdded++;
                            }

                            if (chatsList.size() > 0) {
                                sort();
                                chat_message_list_adapter.notifyDataSetChanged();
                                // Example: with row 5 first visible and 3 messages added, the list
                                // is set to show row 8 first.
                                listView.setSelection(currentPositionOfCursor + moreAdded);
                            }
                        }
                    } else {
                        // For a non-200 status the rows are redrawn, so each getView call
                        // recomputes its time label through MainActivity.dateDiffer.
                        if (chatsList.size() > 0) {
                            listView.invalidateViews();
                        }
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged, because this runs silently every 20 seconds and a toast would
                // repeat on each failed poll.
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("ad_id", AppConfig.chat_detail_ad_id);
                params.put("last_ad_id", String.valueOf(chatsList.get(0).getChat_message_id()));
                params.put("type", "next");
                params.put("sr_user_id", AppConfig.receiver_user_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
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
     * Loads an older page, using AppConfig.last_ad_id and type "previous". Items are appended to
     * chatsList, so after sort() they appear above the rows already shown. last_ad_id then moves
     * to the new last element, and the new top row becomes the trigger for the following page. An
     * empty page leaves last_ad_id unchanged and clears isLoadingMore, so drawing the top row
     * again sends the same request.
     */
    private void loadMoreChats() {
        // Tag used to cancel the request
        String tag_string_req = "req_get_Chats";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GET_MY_CHATS_DETAIL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                // Cleared before parsing, so a malformed body cannot block later loads.
                isLoadingMore = false;
                try {
                    JSONObject jObj = new JSONObject(response);
                    double status_code = jObj.getDouble("status_code");

                    if (status_code == 200) {
                        JSONArray innerElem = jObj.getJSONArray("data");

                        if (innerElem.length() == 0) {

                        } else {
                            int moreAdded = 0;
                            for (int i = 0; i < innerElem.length(); i++) {
                                JSONObject vr = innerElem.getJSONObject(i);
                                MyChat chats = new MyChat();
                                chats.setChat_message_id(vr.getInt("chat_message_id"));
                                chats.setMessage(vr.getString("message"));
                                chats.setChat_message_status_id(vr.getString("chat_message_status_id"));
                                chats.setChat_message_status(vr.getString("chat_message_status"));
                                chats.setReceiver_user_id(vr.getInt("receiver_user_id"));
                                chats.setReceiver_user_name(vr.getString("receiver_user_name"));
                                chats.setReceiver_user_image(vr.getString("receiver_user_image"));
                                chats.setSender_user_id(vr.getString("sender_user_id"));
                                chats.setSender_user_name(vr.getString("sender_user_name"));
                                chats.setSender_user_image(vr.getString("sender_user_image"));
                                chats.setMessage_file(vr.getString("message_file"));
                                chats.setCreated_datetime(vr.getString("created_datetime"));
                                chats.setIs_current_user(vr.getInt("is_current_user"));

                                if (chats.is_current_user() == 1) {
                                    chats.setImageUrl(vr.getString("sender_user_image"));
                                } else {
                                    chats.setImageUrl(chats.getSender_user_image());
                                }
                                chatsList.add(chats);
                                moreAdded++;
                            }

                            if (chatsList.size() > 0) {
                                AppConfig.last_ad_id = String.valueOf(chatsList.get(chatsList.size() - 1).getChat_message_id());

                                sort();
                                chat_message_list_adapter.notifyDataSetChanged();
                                // The added rows now sit at display positions 0 to moreAdded - 1.
                                // Example: with 10 older rows added, the row that was at position
                                // 0 is at 10, and selecting 10 keeps it at the top.
                                listView.setSelection(moreAdded);
                            }

                        }


                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                isLoadingMore = false;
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
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("ad_id", AppConfig.chat_detail_ad_id);
                params.put("last_ad_id", AppConfig.last_ad_id);
                params.put("type", "previous");
                params.put("sr_user_id", AppConfig.receiver_user_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        isLoadingMore = true;
        // isLoadingMore is raised before queueing, so further getView calls during the same layout
        // pass see it and queue no duplicate request.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    // Fills sortedChatsList with chatsList in reverse order
    private void sort() {
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // object. Example: chatsList [9, 8, 7] becomes sortedChatsList [7, 8, 9].
        sortedChatsList.clear();
        int count = chatsList.size();

        for (int i = count - 1; i >= 0; i--) {
            sortedChatsList.add(chatsList.get(i));
        }
    }

    /**
     * Posts one message for the current ad and receiver. On status 200 it sets
     * AppConfig.should_selling_chats_refresh and fetches new messages. Status 404 shows a fixed
     * notice. Any other status shows the server's status_message and puts the text back in the
     * box. The box is not refilled on 200 or 404. Every outcome, including a parse failure and a
     * network error, reattaches the send listener.
     */
    private void sendMessage(final String message) {
        // Tag used to cancel the request
        String tag_string_req = "req_send_message";

        pDialog.setMessage("Sending...");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_SEND_MESSAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Browse Chats Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    double status_code = jObj.getDouble("status_code");

                    if (status_code == 200) {
                        AppConfig.should_selling_chats_refresh = true;
                        if (chatsList.size() > 0) {
                            // refreshChats reads chatsList.get(0), so the first message of an
                            // empty thread needs a full load instead.
                            refreshChats();
                        } else {
                            getChats();
                        }
                        btnSend.setOnClickListener(ChatDetailFragment.this);
                    } else if (status_code == 404) {
                        Toast toast = Toast.makeText(getActivity(), "Can't start chat for own ad", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        btnSend.setOnClickListener(ChatDetailFragment.this);
                    } else {
                        String errorMsg = jObj.getString("status_message");
                        Toast toast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        etMessage.setText(sendingFailedMessageString);
                        btnSend.setOnClickListener(ChatDetailFragment.this);
                    }
                } catch (JSONException e) {
                    etMessage.setText(sendingFailedMessageString);
                    btnSend.setOnClickListener(ChatDetailFragment.this);
                }
                // This runs after the try/catch, so the dialog is also hidden when parsing fails.
                hideDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Get Chats Error: " + error.getMessage());
                if (error != null) {
                    String errorMessage = MainActivity.getError(error);
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                hideDialog();
                // The box is refilled after the error toast so the unsent text can be sent again.
                etMessage.setText(sendingFailedMessageString);
                btnSend.setOnClickListener(ChatDetailFragment.this);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(MainActivity.uas.getUser_id()));
                params.put("session_id", String.valueOf(MainActivity.uas.getSession_id()));
                params.put("token", MainActivity.uas.getToken());
                params.put("ad_id", AppConfig.chat_detail_ad_id);
                params.put("message", message);
                params.put("receiver_user_id", AppConfig.receiver_user_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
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

    private void showDialog() {
        // These isShowing guards let getChats and sendMessage overlap without a second show or a
        // dismiss of a dialog that is not showing.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Runs the recording clock. The background loop publishes elapsed milliseconds every 500 ms.
     * cancel(true) interrupts the sleeping thread, which makes the loop break. onProgressUpdate
     * runs on the UI thread and updates the dialog's label.
     */
    public class TimerSetter extends AsyncTask<RecordingCounter, Long, Void> {

        @Override
        protected Void doInBackground(RecordingCounter... params) {
            RecordingCounter tc = params[0];
            while (true) {
                publishProgress(tc.countTime());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            long millis = values[0];
            int seconds = (int) (millis / 1000 % 60);
            // Minutes are fixed at 0 because recording stops just before one minute. Example: 12
            // 345 ms gives 12 345 / 1000 % 60 = 12, shown as "00:12".
            tvRecordTimer.setText(String.format("%02d:%02d", 0, seconds));

            // The limit is 59 000 ms. Example: a tick at 59 400 ms shows "00:59" and then stops
            // and releases the recorder. The interrupt from cancel(true) ends the background loop.
            if (millis > (60 * 1000 - 1000)) {
                if (isRecording) {
                    isRecording = false;
                    timerSetter.cancel(true);
                    myAudioRecorder.stop();
                    myAudioRecorder.release();
                }
            }
        }
    }

    /**
     * The start time is captured at construction, in showRecordingDialog just before the task
     * runs. countTime measures wall-clock milliseconds since then.
     */
    class RecordingCounter {
        private long startTime = new Date().getTime();

        public long countTime() {
            long currTime = new Date().getTime();
            long timeElapsed = currTime - startTime;
            return timeElapsed;
        }
    }

    /**
     * Formats the time since a "yyyy-M-dd HH:mm:ss" timestamp. The single M accepts one- or
     * two-digit months. The millisecond difference is split into whole days, then hours, then
     * minutes. Examples: 26 h 30 min gives "1 day(s) ago"; 2 h 5 min gives "2 hour(s), 5 min(s)
     * ago"; 40 s gives "0 min(s) ago". An unparseable string leaves both dates null, so the
     * subtraction throws NullPointerException.
     */
    public String printDifference(String createDatetime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        Date startDate = null, endDate = null;

        try {
            startDate = simpleDateFormat.parse(createDatetime);
            endDate = new Date();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        if (elapsedDays >= 1) {
            return Long.toString(elapsedDays) + " day(s) ago";
        } else {
            if (elapsedHours >= 1)
                return String.format("%d hour(s), %d min(s) ago", elapsedHours, elapsedMinutes);
            else
                return String.format("%d min(s) ago", elapsedMinutes);
        }
    }

    /**
     * Uses the first 10 characters as a "yyyy-MM-dd" date and counts calendar days to today with
     * daysBetween. A result of 0 gives "Today", and 1 gives "1 days ago". A string shorter than 10
     * characters throws StringIndexOutOfBoundsException. A date later than today also gives
     * "Today", because daysBetween returns 0.
     */
    public String getDays(String VDate) {
        long dy = 0;
        String DaysDescription = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date VoucherDate = null;

        try {
            VoucherDate = sdf.parse(VDate.substring(0, 10));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date CurrentDate = new Date();

        dy = daysBetween(VoucherDate, CurrentDate);

        if (dy == 0) {
            DaysDescription = "Today";
        } else {
            DaysDescription = String.valueOf(dy) + " days ago";
        }

        return DaysDescription;

    }

    /**
     * Timer task that refreshes when messages are held and does a full load otherwise. After the
     * fragment leaves its activity, getActivity() returns null. The resulting NullPointerException
     * is swallowed, so that tick does nothing; onDestroy cancels the timer.
     */
    class MessageUpdate extends TimerTask {
        @Override
        public void run() {
            try {
                // Timer ticks run off the UI thread, and the list, adapter and Volley callbacks
                // here are handled on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // refreshChats needs chatsList.get(0), so an empty thread gets a full load
                        // instead.
                        if (chatsList.size() > 0) {
                            refreshChats();
                        } else {
                            getChats();
                        }
                    }
                });
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Counts midnight boundaries by stepping the start's midnight one calendar day at a time until
     * it is no longer before the end's midnight. Example: 23:00 on one day to 01:00 the next day
     * gives 1. If start is after end, the loop never runs and the result is 0. The count takes one
     * loop pass per day.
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
     * Truncating both instants to local midnight makes times on the same day compare equal.
     * daysBetween relies on this for its 0 case.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Together with onResume, this keeps the activity's search hidden only while this chat
        // screen is shown.
        MainActivity.showSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.hideSearch();
    }

    /**
     * The polling timer is started once per fragment instance, so it ends with the instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is null if no view was ever created for this instance.
        if (notifyTimer != null)
            notifyTimer.cancel();
    }

    /**
     * Draws each message with one of two row layouts, chosen by is_current_user: 1 means outgoing
     * and anything else means incoming. Reporting two view types makes ListView recycle rows per
     * type, so a convertView always comes from the same layout.
     */
    public class Chat_Message_List_Adapter extends ArrayAdapter<MyChat> {

        private int layoutResourceId;
        private Context context;
        /**
         * This field hides the outer static chatsList. getChats passes sortedChatsList here, so
         * getItemViewType and getView read the same list.
         */
        private ArrayList<MyChat> chatsList;
        private ImageLoader mImageLoader;
        private static final int TYPE_IN = 0;
        private static final int TYPE_OUT = 1;

        public Chat_Message_List_Adapter(Context context, int layoutResourceId, ArrayList<MyChat> chatsList) {
            super(context, layoutResourceId, chatsList);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.chatsList = chatsList;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the list passed at construction, which is the same object getView reads as
            // sortedChatsList.
            return chatsList.get(position).is_current_user() == 1 ? TYPE_OUT : TYPE_IN;
        }

        @Override
        public int getViewTypeCount() {
            return 2; // TYPE_MAX_COUNT
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final MyChat item = sortedChatsList.get(position);

            // Reaching the oldest loaded message triggers loading of earlier ones
            if (item.getChat_message_id() == Integer.parseInt(AppConfig.last_ad_id) && !isLoadingMore) {
                loadMoreChats();
            }

            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int res = 0;
                switch (type) {
                    case TYPE_IN:
                        res = R.layout.message_in_chat_conversation;
                        break;
                    case TYPE_OUT:
                        res = R.layout.message_out_chat_conversation;
                        break;
                }
                // Inflating with the parent but without attaching lets the row take the parent's
                // layout params while ListView adds the row itself.
                convertView = inflater.inflate(res, parent, false);
                holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                convertView.setTag(holder);
            } else {
                // The holder stored in the tag saves a findViewById call on every bind of a
                // recycled row.
                holder = (ViewHolder) convertView.getTag();
            }

            // Stored messages may contain markup or entities, so they are shown as plain text.
            holder.tvMessage.setText(Html.fromHtml(item.getMessage()).toString());
            holder.tvTime.setText(MainActivity.dateDiffer(item.getCreated_datetime()));

            return convertView;
        }
    }

    /**
     * A new recorder is built for each recording and released when it stops, so an instance is
     * never reused.
     */
    private MediaRecorder myAudioRecorder;

    /**
     * Builds a new non-cancelable recording dialog, so only its cancel and send buttons, or
     * onPause, end a recording. The clock is started just before the recorder, so the label counts
     * from slightly before capture begins. If startRecording fails, isRecording stays false while
     * the dialog and clock keep running.
     */
    public void showRecordingDialog() {
        dialogRecording = new Dialog(getActivity());
        dialogRecording.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRecording.setContentView(R.layout.audio_recording_dialog);
        dialogRecording.setCancelable(false);

        tvRecordTimer = (TextView) dialogRecording.findViewById(R.id.tvRecordTimer);
        tvRecordTimer.setTypeface(MainActivity.sRobotoThin);
        ImageView btnSendRecording = (ImageView) dialogRecording.findViewById(R.id.btnSendRecording);
        ImageView btnCancelRecording = (ImageView) dialogRecording.findViewById(R.id.btnCancelRecording);

        timerSetter = new TimerSetter();
        dialogRecording.show();
        timerSetter.execute(new RecordingCounter());
        startRecording();

        btnCancelRecording.setOnClickListener(ChatDetailFragment.this);
        btnSendRecording.setOnClickListener(ChatDetailFragment.this);
    }

    /**
     * The setup follows the order MediaRecorder requires: source, output format, encoder, output
     * file, prepare, start. The output goes to the app's private files directory, and each
     * recording overwrites the same file. If prepare or start throws, isRecording stays false, so
     * the stop paths skip stop() and release().
     */
    private void startRecording() {
        myAudioRecorder = new MediaRecorder();
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        myAudioRecorder.setOutputFile(getActivity().getFilesDir().getAbsolutePath() + "/recording.mp3");
        try {
            myAudioRecorder.prepare();
            myAudioRecorder.start();
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Caches a row's views in the row's tag. getView fills tvMessage and tvTime on each bind.
     */
    private static class ViewHolder {
        TextView tvMessage;
        TextView tvTime;
        CircledNetworkImageView mNetworkImageView;
    }

    /**
     * Builds a new non-cancelable preview dialog, so only its cancel or send button closes it.
     * Picasso loads the picked file asynchronously into the preview image.
     */
    public void showImageDialog(String path) {
        imageDialog = new Dialog(getActivity());
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(R.layout.send_image_dialog);
        imageDialog.setCancelable(false);

        ImageView btnSendImage = (ImageView) imageDialog.findViewById(R.id.btnSendImage);
        ImageView btnCancelImage = (ImageView) imageDialog.findViewById(R.id.btnCancelImage);
        ImageView selected_image = (ImageView) imageDialog.findViewById(R.id.ivSelected);

        Picasso.with(getActivity())
                .load(Uri.fromFile(new File(path)))
                .into(selected_image);

        imageDialog.show();

        btnCancelImage.setOnClickListener(ChatDetailFragment.this);
        btnSendImage.setOnClickListener(ChatDetailFragment.this);
    }
}
