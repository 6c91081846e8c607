/*
 * A registration screen checks the email, password, repeated password and terms checkbox in a
 * fixed order, then maps the chosen radio button to a user type code. On success it starts
 * RegisterAsynk, which sends email, password and type as form fields through FileUploader on a
 * background thread. The first entry of the returned list is parsed as JSON and reported with a
 * toast chosen by its status code. registerUser sends the same three fields through the Volley
 * queue and clears the inputs on success. Both paths share one progress dialog created in onCreate
 * and change only its message.
 */
package com.zenledor.agribusiness;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.zenledor.agribusiness.helper.FileUploader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegister extends AppCompatActivity {

  private static final String TAG = "Register";
  private TextView tvLogin;
  private EditText etEmail, etPassword, etRepeatPassword;
  private CheckBox cbTerms;
  private RadioGroup rgUserType;
  private Button btnRegister;
  /**
   * Created once in onCreate; each path sets its own message before showing it.
   */
  private ProgressDialog pDialog;

  /**
   * Stays "" until a radio button is checked, and then keeps the last mapped value for later taps.
   */
  String userTypeId = "";
  ImageView ivEye;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_user_regiter);
    tvLogin = (TextView) findViewById(R.id.tvLogin);
    etEmail = (EditText) findViewById(R.id.etEmail);
    etPassword = (EditText) findViewById(R.id.etPassword);
    ivEye = (ImageView) findViewById(R.id.ivEye);
    etRepeatPassword = (EditText) findViewById(R.id.etRepeatPassword);

    cbTerms = (CheckBox) findViewById(R.id.cb_terms);

    btnRegister = (Button) findViewById(R.id.BtnRegistration);
    rgUserType = (RadioGroup) findViewById(R.id.radioGroup);

    pDialog = new ProgressDialog(this);
    pDialog.setCancelable(false);

    tvLogin.setText(Html.fromHtml("<u> LOGIN </u>"));

    tvLogin.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent i = new Intent(UserRegister.this, UserLogin.class);
        // CLEAR_TOP removes activities above an existing login screen, and NEW_TASK runs it as a
        // new task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.left_move, R.anim.left_move1);
      }
    });

    // Only the checkbox label is HTML-coloured; the box's checked state is what validation reads.
    String text = "<font color=#000000>By registering on UAF Agri Biz, you accept our</font> "
        + "<font color=#0000ff>Terms of use</font>.";

    cbTerms.setText(Html.fromHtml(text));

    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {

        SubmitAdsFragment.hideKeyboard(UserRegister.this);
        // The checks stop at the first failure, so empty email and empty passwords together
        // produce only "Provide your email!".
        if (etEmail.getText().toString().trim().length() == 0) {
          Toast.makeText(UserRegister.this, "Provide your email!", Toast.LENGTH_LONG).show();
        } else if (!isValidEmail(etEmail.getText())) {
          Toast.makeText(UserRegister.this, "Enter valid email!", Toast.LENGTH_LONG).show();
        } else if (etPassword.getText().toString().trim().length() == 0) {
          Toast.makeText(UserRegister.this, "Enter your Password!", Toast.LENGTH_LONG).show();
        } else if (etRepeatPassword.getText().toString().trim().length() == 0) {
          Toast.makeText(UserRegister.this, "Enter your Repeater Password!", Toast.LENGTH_LONG)
              .show();
        } else if (!etRepeatPassword.getText()
            .toString()
            .equals(etPassword.getText().toString())) {
          Toast.makeText(UserRegister.this, "Password not match!", Toast.LENGTH_LONG).show();
        } else if (etRepeatPassword.getText().toString().trim().length() < 8
            || etRepeatPassword.getText().toString().trim().length() < 8) {
          // Length is counted after trimming, so "abc1234" (7) is rejected and "abc12345" (8)
          // passes.
          Toast.makeText(UserRegister.this, "Password should be minimum 8 characters",
              Toast.LENGTH_LONG).show();
        } else if (!cbTerms.isChecked()) {
          Toast.makeText(UserRegister.this, "Agree terms and conditions!", Toast.LENGTH_LONG).show();
        } else {

          // -1 means no button is checked; the codes are Seller "1", Buyer "2" and Both "3".
          if (rgUserType.getCheckedRadioButtonId() != -1) {
            int selectedId = rgUserType.getCheckedRadioButtonId();
            switch (selectedId) {
              case R.id.rbtSeller:
                userTypeId = "1";
                break;
              case R.id.rbtBuyer:
                userTypeId = "2";
                break;
              case R.id.rbtBoth:
                userTypeId = "3";
                break;
            }
          }
          // Registration goes through the AsyncTask upload path, not through registerUser.
          new RegisterAsynk().execute();

        }
      }
    });
    ivEye.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // TYPE_CLASS_TEXT shows the text; with TYPE_TEXT_VARIATION_PASSWORD it is masked. Both
        // fields are switched together so they always match.
        if (etPassword.getInputType() == InputType.TYPE_CLASS_TEXT) {
          etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          etRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          ivEye.setImageResource(R.drawable.show_pass);
        } else {
          etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
          etRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT);
          ivEye.setImageResource(R.drawable.hide_pass);
        }
      }
    });
  }

  /**
   * Null gives false; otherwise the whole text must match Android's built-in email pattern, not
   * just contain an address.
   */
  public final static boolean isValidEmail(CharSequence target) {
    return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

  /**
   * Uses the given arguments rather than reading the fields, and sends them to the same URL and
   * field names as uploadFile.
   */
  private void registerUser(final String email, final String password, final String userTypeId) {
    // Tag used to cancel the request
    String tag_string_req = "req_register";

    pDialog.setMessage("Please wait...");

    showDialog();
    final StringRequest strReq =
        new StringRequest(Request.Method.POST, AppConfig.URL_REGISTER, new Response.Listener<String>() {

          @Override public void onResponse(String response) {
            Log.d(TAG, "Login Response: " + response.toString());

            hideDialog();

            try {
              JSONObject jObj = new JSONObject(response);
              // On a 200 status the three inputs are cleared without a toast; any other status
              // shows the server's "status_message".
              if (jObj.getDouble("status_code") == 200) {
                etEmail.setText("");
                etPassword.setText("");
                etRepeatPassword.setText("");
              } else {
                String errorMsg = jObj.getString("status_message");
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {

          @Override public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Login Error: " + error.getMessage());
            if (error != null) {
              // MainActivity.getError supplies the text for the centred toast.
              String errorMessage = MainActivity.getError(error);
              Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }
            hideDialog();
          }
        }) {

      @Override protected Map<String, String> getParams() {
        // Posting params to register url
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        params.put("app_user_type_id", userTypeId);

        return params;
      }

      @Override public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
      }
    };

    // Each attempt gets a 15-second timeout with Volley's default retries and backoff.
    strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
  }

  private void showDialog() {
    if (!pDialog.isShowing()) pDialog.show();
  }

  private void hideDialog() {
    if (pDialog.isShowing()) pDialog.dismiss();
  }

  /**
   * onPreExecute and onPostExecute run on the UI thread around the upload, which runs in
   * doInBackground so the network call stays off the main thread.
   */
  private class RegisterAsynk extends AsyncTask<Void, Void, List<String>> {

    @Override protected void onPreExecute() {
      super.onPreExecute();
      pDialog.setMessage("Registering ...");
      showDialog();
    }

    @Override protected List<String> doInBackground(Void... params) {
      List<String> response = uploadFile();
      return response;
    }

    @Override protected void onPostExecute(List<String> response) {
      hideDialog();
      // A null list comes from uploadFile catching an IOException, shown as "Connection error".
      if (response != null) {
        try {

          // Only the first entry of the list is parsed as the JSON reply.
          JSONObject jsonObject = new JSONObject(response.get(0));
          double status_code = jsonObject.getDouble("status_code");
          // 200 reports the account as created and asks for email verification, 403 asks for a
          // correct user type, and any other code shows the server's own "status_message".
          if (status_code == 200) {
            Toast.makeText(UserRegister.this, "Account created Verify Email to Continue",
                Toast.LENGTH_LONG).show();
          } else if (status_code == 403) {
            Toast.makeText(UserRegister.this, "Provide Correct User Type", Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(UserRegister.this, jsonObject.getString("status_message"),
                Toast.LENGTH_LONG).show();
          }
        } catch (JSONException e) {
          // A body that is not valid JSON, or lacks "status_code", lands here and shows a generic
          // message.
          Toast.makeText(UserRegister.this, "Something went wrong. please try again later!",
              Toast.LENGTH_LONG).show();
        }
      } else
        Toast.makeText(UserRegister.this, "Connection error", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds the request with FileUploader and returns what its finish() call gives back, or null
   * when any step throws an IOException.
   */
  public List<String> uploadFile() {

    List<String> response = null;
    String charset = "UTF-8";
    String requestURL = AppConfig.URL_REGISTER;
    try {
      FileUploader params = new FileUploader(requestURL, charset);
      params.addHeaderField("User-Agent", "CodeJava");
      params.addHeaderField("Test-Header", "Header-Value");
      params.addFormField("email", etEmail.getText().toString());
      params.addFormField("password", etPassword.getText().toString());
      // Sends "" when no radio button has ever been checked.
      params.addFormField("app_user_type_id", userTypeId);
      response = params.finish();
    } catch (IOException ex) {
      // The exception is only printed; response stays null, which onPostExecute reports as
      // "Connection error".
      System.err.println(ex);
    }
    return response;
  }
}
