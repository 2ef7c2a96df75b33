/*
 * Sends a mobile number to the server's login method and routes on the reply's status. A nonzero
 * status passes the returned user data to OtpActivity. Status 0 calls getOtp, which asks get_otp
 * for a code and hands the code and number to OtpActivity instead. Skip opens the home screen
 * without logging in. Both requests share one progress dialog that login creates, so getOtp only
 * works after login has run.
 */
package com.valtalor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.app.AppController;
import com.valtalor.utils.DialogAlertBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login by mobile number: a registered number goes on to its one-time code, an unknown one to the
 * code that starts the registration.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText editTextMobile;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        TextView textSkip = (TextView) findViewById(R.id.textSkip);

        textSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing MainActivity in the task, and
                // finish removes this screen so back does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = editTextMobile.getText().toString().trim();
                // On top of Validations, a number whose first digit is 0 is always refused, so
                // "0987654321" shows the invalid-number message.
                if (Validations.isInvalidMobileNo(mobile) || mobile.charAt(0) == '0') {
                    DialogAlertBox.alertBox(LoginActivity.this, Constants.MSG_INVALID_NUMBER);
                } else {
                    login(mobile);
                }
            }
        });
    }

    private void login(final String mobile) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(Constants.MSG_LOADING);
        dialog.setCancelable(false);
        // Not cancelable, so the user waits for a reply or an error; both listeners dismiss it.
        dialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.TAG_METHOD_NAME, "login");
            // login sends the number under TAG_MOBILE, while get_otp sends it under
            // TAG_MOBILE_NUMBER; the two requests use different keys.
            jsonObject.put(Constants.TAG_MOBILE, mobile);
        } catch (JSONException ignored) {
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // A nonzero status means the number is known: the data object travels to
                    // OtpActivity as a JSON string under "data", and this screen stays underneath
                    // in the back stack.
                    if (response.getInt("status") != 0) {
                        Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                        intent.putExtra("data", response.getJSONObject("data").toString());
                        startActivity(intent);
                    } else {
                        // Status 0 goes on to registration; mobile is final so the inner listener
                        // can pass it on.
                        getOtp(mobile);
                    }
                } catch (JSONException ignored) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
    }

    private void getOtp(final String mobile) {
        // Reuses the dialog made in login, which is the only caller.
        dialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.TAG_METHOD_NAME, "get_otp");
            jsonObject.put(Constants.TAG_MOBILE_NUMBER, mobile);
        } catch (JSONException ignored) {
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // The server's otp value and the number go to OtpActivity under otpRegNew and
                    // monoNew; status 0 just closes the dialog.
                    if (response.getInt("status") != 0) {
                        Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                        intent.putExtra("otpRegNew", response.getString("otp"));
                        intent.putExtra("monoNew", mobile);
                        startActivity(intent);
                    }
                } catch (JSONException ignored) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
    }
}
