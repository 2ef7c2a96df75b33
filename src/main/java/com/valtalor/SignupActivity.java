/*
 * Registers a new user from a form and signs them in. On creation it fills the mobile field from
 * an optional intent extra and requests the delivery areas, whose names fill the area spinner when
 * the response arrives. Tapping the submit image validates name, area, address and mobile, then
 * posts the form with a random UUID as password. A non-zero status creates the login session from
 * the returned data and opens MainActivity, while status 0 shows the server's error text. Back
 * returns to LoginActivity.
 */
package com.valtalor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.model.DeliveryArea;
import com.valtalor.utils.DialogAlertBox;
import com.valtalor.utils.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {


    private EditText EditTextName;
    private EditText EditTextLastName;
    private EditText EditTextAddress;
    private EditText EditTextLandMark;
    private EditText EditTextMobile;
    private NoDefaultSpinner NewAre;

    private ProgressDialog dialog;
    private SessionManager sessionManager;


    /**
     * Both lists are filled side by side by getdeliveryAreas, one entry per area in the response.
     * The names list backs the spinner, so a spinner position indexes it directly.
     */
    private final ArrayList<DeliveryArea> deliveryAreas = new ArrayList<>();
    private final ArrayList<String> deliveryAreaNames = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        EditTextName = (EditText) findViewById(R.id.EditTextName);

        EditTextLastName = (EditText) findViewById(R.id.EditTextLastName);

        EditTextAddress = (EditText) findViewById(R.id.EditTextAddress);

        EditTextLandMark = (EditText) findViewById(R.id.EditTextLandMark);

        EditTextMobile = (EditText) findViewById(R.id.EditTextMobile);


        ImageView loginbutton = (ImageView) findViewById(R.id.loginbutton);
        sessionManager = new SessionManager(this);

        // When the launching intent carries a mobile extra, the field starts filled with it.
        if (getIntent().hasExtra("mobile")) {
            EditTextMobile.setText(getIntent().getExtras().getString("mobile"));
        }


        NewAre = (NoDefaultSpinner) findViewById(R.id.NewAre);


        final ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);


        // The area request is asynchronous. The adapter set below starts over the empty names list
        // and is replaced when the response arrives.
        getdeliveryAreas();

        assert imageViewBack != null;
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_layout, deliveryAreaNames);
        adapter.setDropDownViewResource(R.layout.row_layout_dropdown);
        NewAre.setAdapter(adapter);


        assert loginbutton != null;
        loginbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // The trim test rejects blank text, and the length test uses the untrimmed text:
                // "Ann" (3 characters) is rejected and "Anna" passes. Last name and landmark are
                // not checked.
                if (EditTextName.getText().toString().trim().equals("") || EditTextName.getText().toString().length() <= 3) {

                    DialogAlertBox.alertBox(SignupActivity.this, "Please enter your full name.");

                } else if (NewAre.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {

                    // The spinner reports INVALID_POSITION when no area is selected, which
                    // includes the case where the area list is still empty.
                    DialogAlertBox.alertBox(SignupActivity.this, "Please select your area.");

                } else if (EditTextAddress.getText().toString().trim().equals("") || EditTextAddress.getText().toString().length() <= 3) {

                    DialogAlertBox.alertBox(SignupActivity.this, "Please enter your full address.");

                } else if (EditTextMobile.getText().toString().trim().equals("") || !(EditTextMobile.getText().toString().length() == 10)) {

                    // The mobile text must be exactly 10 characters; this check does not test
                    // whether they are digits.
                    DialogAlertBox.alertBox(SignupActivity.this, "Please enter a valid mobile number.");

                } else {
                    // This dialog is left cancelable, unlike the one for the area request, so back
                    // can close it while the request keeps running.
                    dialog = new ProgressDialog(SignupActivity.this);
                    dialog.setMessage("Loading. Please wait.");
                    dialog.show();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodName", "signup");
                        jsonObject.put("firstname", EditTextName.getText().toString());
                        jsonObject.put("lastname", EditTextLastName.getText().toString());
                        // The area is sent as its name, taken from the names list at the selected
                        // position, which the validation above has already checked.
                        jsonObject.put("area", deliveryAreaNames.get(NewAre.getSelectedItemPosition()));
                        jsonObject.put("address", EditTextAddress.getText().toString());
                        jsonObject.put("landmark", EditTextLandMark.getText().toString());
                        jsonObject.put("mobile", EditTextMobile.getText().toString());
                        // A fresh random UUID string is sent as the password on each submit; no
                        // password is taken from the form.
                        jsonObject.put("password", UUID.randomUUID().toString());

                    } catch (final JSONException ignored) {
                    }
                    /*
                    Ready for send the data to server
                     */
                    final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                            "http://shop.example/api", jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(final JSONObject response) {
                                    dialog.dismiss();
                                    try {
                                        final int status = response.getInt("status");
                                        // Status 0 shows the server's error text and leaves the
                                        // form as it was for another try. A missing error key
                                        // lands in the catch and shows the generic message.
                                        if (status == 0) {
                                            DialogAlertBox.alertBox(SignupActivity.this, response.getString("error"));
                                        } else {

                                            JSONObject jsonObject = response.getJSONObject("data");

                                            // email is read with optString, so a missing email
                                            // becomes an empty string. The other four keys are
                                            // required, and a missing one throws before
                                            // createLoginSession runs, showing the generic error
                                            // with no session created.
                                            sessionManager.createLoginSession(jsonObject.getString("id"),

                                                    jsonObject.getString("firstname"),

                                                    jsonObject.getString("lastname"),

                                                    jsonObject.optString("email"),

                                                    jsonObject.getString("mobile")

                                            );

                                            Intent i = new Intent(SignupActivity.this, MainActivity.class);
                                            // FLAG_ACTIVITY_CLEAR_TOP together with finish keeps
                                            // this screen out of the back stack once signed in.
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            finish();

                                        }


                                    } catch (final JSONException ignored) {
                                        /*
                                        if some Exception occur
                                         */
                                        DialogAlertBox.alertBox(SignupActivity.this, "Server Error !");
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            /*
                            if no response from server or some error occur
                             */
                            dialog.dismiss();
                            DialogAlertBox.alertBox(SignupActivity.this, "Server Error !");
                        }
                    });

                    AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");


                }
            }
        });

    }

    /**
     * Loads the delivery areas behind a non-cancelable dialog, appends each area to both lists and
     * gives the spinner a new adapter over the names.
     */
    private void getdeliveryAreas() {

        dialog = new ProgressDialog(SignupActivity.this);
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("methodName", "deliveryarea");


        } catch (final JSONException ignored) {
        }
        /*
        Ready for send the data to server
         */
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "http://shop.example/api", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        dialog.dismiss();
                        try {
                            final int status = response.getInt("status");
                            if (status != 0) {

                                JSONArray dataObject = response.getJSONArray("data");

                                for (int i = 0; i < dataObject.length(); i++) {

                                    // The id is read only so that an entry without it throws,
                                    // ending the loop with the error message; areas appended
                                    // before that stay. The id is not stored, and each
                                    // DeliveryArea is created empty.
                                    dataObject.getJSONObject(i).getString("id");
                                    String areaname = dataObject.getJSONObject(i).getString("areaname");

                                    deliveryAreas.add(new DeliveryArea());

                                    deliveryAreaNames.add(areaname);


                                }

                                // A new adapter is set rather than notifying the old one; both
                                // wrap the same names list.
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(SignupActivity.this, R.layout.row_layout, deliveryAreaNames);
                                adapter.setDropDownViewResource(R.layout.row_layout_dropdown);
                                NewAre.setAdapter(adapter);

                            }


                        } catch (final JSONException ignored) {
                            /*
                            if some Exception occur
                             */
                            DialogAlertBox.alertBox(SignupActivity.this, "Server Error !");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                /*
                if no response from server or some error occur
                 */

                dialog.dismiss();
                DialogAlertBox.alertBox(SignupActivity.this, "Server Error !");
            }
        });

        // Each attempt may take 50000 ms, since Volley timeouts are in milliseconds. retry
        // rethrows the error at once, so a timeout goes straight to the error listener with no
        // second attempt.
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
            public void retry(VolleyError error)
                    throws VolleyError {
                throw error;
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");


    }

    @Override
    public void onBackPressed() {
        // After the default back handling, LoginActivity is started with FLAG_ACTIVITY_CLEAR_TOP
        // and this activity is finished, so back leads to the login screen. The back arrow image
        // calls this method too.
        super.onBackPressed();

        Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
