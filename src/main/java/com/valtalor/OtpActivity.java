/*
 * Verifies a one-time code that the user types or that is pre-filled from SmsReceiver.code, in one
 * of three modes chosen by which intent extra is present. With "data", the extra is a user JSON
 * object whose "otp" must match before a login session is created and MainActivity opened. With
 * "otpNew", a match posts the supplied "jsonPOst" body to BASE_URL and, on a non-zero status,
 * stores the number from "monoNew". With "otpRegNew", a match forwards the number to
 * SignupActivity. The expected code lives in otp_string, which sendOtp replaces when the user asks
 * for a resend.
 */
package com.valtalor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.receiver.SmsReceiver;
import com.valtalor.utils.DialogAlertBox;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity {

    private EditText editTextOtp;
    /**
     * The expected code. Each mode sets it from the launching intent, a successful resend
     * overwrites it, and it is compared with the field text by exact string equality.
     */
    private String otp_string;
    /**
     * Set only in the "data" mode, where it holds the user record that is read on a match.
     */
    private JSONObject jsonObject;
    private SessionManager sessionManager;
    /**
     * The number sendOtp sends. It comes from the record's "mobile" in "data" mode and from
     * "monoNew" in the other two modes.
     */
    private String mobile;
    /**
     * Kept as a field so that sendOtp's response and error listeners can dismiss it.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        editTextOtp = (EditText) findViewById(R.id.otp);
        ImageView buttonEnter = (ImageView) findViewById(R.id.buttonEnter);
        sessionManager = new SessionManager(this);
        TextView resend = (TextView) findViewById(R.id.resend);
        String udata = "Resend OTP";
        SpannableString content = new SpannableString(udata);
        // The underline spans the whole label, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, udata.length(), 0);
        assert resend != null;
        resend.setText(content);
        ImageView imageBack = (ImageView) findViewById(R.id.imageBack);
        assert imageBack != null;
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOtp();
            }
        });
        // Each mode's block sets its own listener on buttonEnter. setOnClickListener keeps only
        // the last one, so if several of these extras were present, the last matching block would
        // decide.
        if (getIntent().hasExtra("data")) {
            try {
                jsonObject = new JSONObject(getIntent().getExtras().getString("data"));
                otp_string = jsonObject.getString("otp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Pre-fills any code captured from an incoming SMS, then clears the static field so
            // that a later screen does not reuse it.
            editTextOtp.setText(SmsReceiver.code);
            try {
                mobile = jsonObject.getString("mobile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SmsReceiver.code = "";
            assert buttonEnter != null;
            buttonEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editTextOtp.getText().toString().equals(otp_string)) {
                        try {
                            // email is read with optString, so a record without it still logs in.
                            // A missing id, firstname, lastname or mobile throws, and the click
                            // then does nothing.
                            sessionManager.createLoginSession(jsonObject.getString("id"), jsonObject.getString("firstname"), jsonObject.getString("lastname"), jsonObject.optString("email"), jsonObject.getString("mobile"));
                            Intent i = new Intent(OtpActivity.this, MainActivity.class);
                            // Calling setFlags and then addFlags leaves CLEAR_TOP, SINGLE_TOP and
                            // CLEAR_TASK all set on the intent.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } catch (JSONException e) {
                        }
                    } else {
                        DialogAlertBox.alertBox(OtpActivity.this, Constants.MSG_INVALID_OTP);
                    }
                }
            });
        }
        if (getIntent().hasExtra("otpNew")) {
            otp_string = getIntent().getExtras().getString("otpNew");
            final String postData = getIntent().getExtras().getString("jsonPOst");
            final String monoNew = getIntent().getExtras().getString("monoNew");
            editTextOtp.setText(SmsReceiver.code);
            mobile = monoNew;
            SmsReceiver.code = "";
            assert buttonEnter != null;
            buttonEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editTextOtp.getText().toString().equals(otp_string)) {
                        // This local dialog shadows the field, so this request's listeners dismiss
                        // their own dialog.
                        final ProgressDialog dialog = new ProgressDialog(OtpActivity.this);
                        dialog.setMessage(Constants.MSG_LOADING);
                        dialog.setCancelable(false);
                        dialog.show();
                        // Starts as an empty object, so if postData fails to parse, an empty body
                        // is posted rather than null.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject = new JSONObject(postData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                                Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dialog.dismiss();
                                try {
                                    int status = response.getInt("status");
                                    // A status of 0 means failure, and the server's "error" text
                                    // is shown. Any other value counts as success, and the
                                    // session's number is replaced with monoNew.
                                    if (status == 0) {
                                        String error = response.getString("error");
                                        DialogAlertBox.alertBox(OtpActivity.this, error);
                                    } else {
                                        sessionManager.updateMobile(monoNew);
                                        Intent i = new Intent(OtpActivity.this, MainActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    Log.e("JSON EXCEPTION", e.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network error the dialog is dismissed and the error logged.
                                // The user stays on this screen and can press enter again.
                                dialog.dismiss();
                                VolleyLog.d("Error", "Error: " + error.getMessage());
                            }
                        });
                        // Adding request to request queue
                        AppController.getInstance().addToRequestQueue(jsonObjReq, "Login");
                    } else {
                        DialogAlertBox.alertBox(OtpActivity.this, Constants.MSG_INVALID_OTP);
                    }
                }
            });
        }
        if (getIntent().hasExtra("otpRegNew")) {
            otp_string = getIntent().getExtras().getString("otpRegNew");
            mobile = getIntent().getExtras().getString("monoNew");
            editTextOtp.setText(SmsReceiver.code);
            SmsReceiver.code = "";
            assert buttonEnter != null;
            buttonEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editTextOtp.getText().toString().equals(otp_string)) {
                        // No server call is made here: a matching code just passes the verified
                        // number on to sign-up.
                        Intent i = new Intent(OtpActivity.this, SignupActivity.class);
                        i.putExtra("mobile", getIntent().getExtras().getString("monoNew"));
                        startActivity(i);
                        finish();
                    } else {
                        DialogAlertBox.alertBox(OtpActivity.this, Constants.MSG_INVALID_OTP);
                    }
                }
            });
        }
    }

    /**
     * Requests a new code by posting methodName "get_otp" and mobile_number, set to the mobile
     * field, to BASE_URL. Android's JSONObject.put drops the key if mobile is null.
     */
    private void sendOtp() {
        dialog = new ProgressDialog(OtpActivity.this);
        dialog.setMessage(Constants.MSG_LOADING);
        dialog.show();
        JSONObject jsonPOst = new JSONObject();
        try {
            jsonPOst.put(Constants.TAG_METHOD_NAME, "get_otp");
            jsonPOst.put(Constants.TAG_MOBILE_NUMBER, mobile);
        } catch (JSONException e) {
            Log.e("JSON EXCEPTION", e.toString());
        }
        Log.e("JSON POst", Constants.BASE_URL);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.BASE_URL, jsonPOst, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    int status = response.getInt("status");
                    // Only a non-zero status replaces the expected code. On status 0, the previous
                    // otp_string stays the one that is accepted.
                    if (status != 0) {
                        otp_string = response.getString("otp");
                        // Refreshes the field from any code the SMS receiver has captured by the
                        // time the response arrives, then clears the static field.
                        editTextOtp.setText(SmsReceiver.code);
                        SmsReceiver.code = "";
                    }
                } catch (JSONException e) {
                    Log.e("JSON EXCEPTION", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });
        // The policy reports a 50000 ms timeout, and its retry method rethrows the error at once.
        // A failed attempt therefore goes straight to the error listener without another try.
        jsonObjReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "Login");
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the login and registration modes return to
        // LoginActivity with CLEAR_TOP. Any other launch just finishes.
        super.onBackPressed();
        if (getIntent().hasExtra("data")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (getIntent().hasExtra("otpRegNew")) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else
            finish();
    }
}
