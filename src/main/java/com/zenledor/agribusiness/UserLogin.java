/*
 * Handles sign-in. The login button checks that both fields are filled, then posts email and
 * password through Volley; the reply decides between storing the user and showing the server's
 * message. On a 200 status, the reply's data object becomes a Login written through
 * LoginDataSource. MainActivity then starts in a fresh task and this screen finishes. Two links
 * open registration and guest browsing on top of this screen. One non-cancelable ProgressDialog
 * covers the request and is dismissed in both callbacks.
 */
package com.zenledor.agribusiness;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import DB.LoginDataSource;
import model.Login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in form. A successful login replaces the saved user and opens MainActivity; the form also
 * leads to registration and to browsing as a guest.
 */
public class UserLogin extends AppCompatActivity {

    private EditText etEmail, etPassword;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        TextView tvRegister = (TextView) findViewById(R.id.tvRegister);
        TextView tvGuest = (TextView) findViewById(R.id.tvGuest);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString().trim();
                // The password is sent exactly as typed. Only the check below trims it, so an
                // all-blank password is refused while surrounding spaces still reach the server.
                String password = etPassword.getText().toString();
                if (email.length() == 0 || password.trim().length() == 0)
                    Toast.makeText(UserLogin.this, "Provide your email and password!", Toast.LENGTH_LONG).show();
                else
                    loginUser(email, password);
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from registration, and likewise from guest
                // browsing, returns here.
                startActivity(new Intent(UserLogin.this, UserRegister.class));
                overridePendingTransition(R.anim.left_move, R.anim.left_move1);
            }
        });
        tvGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLogin.this, GuestUserActivity.class));
                overridePendingTransition(R.anim.left_move, R.anim.left_move1);
            }
        });
    }

    private void loginUser(final String email, final String password) {
        String tag_string_req = "req_login";
        pDialog.setMessage("Logging in ...");
        // Shows the dialog only if it is not already showing, so an earlier display is not shown a
        // second time.
        if (!pDialog.isShowing())
            pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so every outcome closes it, including a JSON error.
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // status_code is compared as a number, so 200 and 200.0 both pass. Anything
                    // else shows the server's status_message.
                    if (jObj.getDouble("status_code") == 200) {
                        JSONObject data = jObj.getJSONObject("data");
                        Login login = new Login();
                        // Each field is required. A missing key throws JSONException, in which
                        // case nothing is saved and the form stays open.
                        login.setUser_id(data.getLong("user_id"));
                        login.setUserName(data.getString("name"));
                        login.setSession_id(data.getLong("session_id"));
                        login.setToken(data.getString("token"));
                        login.setTypeId(data.getInt("app_user_type_id"));

                        LoginDataSource loginDataSource = new LoginDataSource(UserLogin.this);
                        loginDataSource.open();
                        // Stored users are deleted before the save, so the new login replaces
                        // earlier ones. The source is opened before these two writes and closed
                        // after them.
                        loginDataSource.deleteUsers();
                        loginDataSource.SaveUser(login);
                        loginDataSource.close();

                        Intent intent = new Intent(UserLogin.this, MainActivity.class);
                        // Clearing the task removes this screen and anything under it, so Back
                        // from MainActivity does not come back to the login form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(UserLogin.this, jObj.getString("status_message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // A centered toast whose text comes from MainActivity.getError.
                Toast toast = Toast.makeText(getApplicationContext(), MainActivity.getError(error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley form-encodes these as the POST body.
                params.put("email", email);
                params.put("password", password);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Matches the form-encoded body that Volley builds from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // 15-second timeout, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
