/*
 * Lets a logged-in user replace their mobile number. The save button checks the old number against
 * the one stored in the session, then checks the new number and its confirmation, and then posts a
 * get_otp request for the new number. On a non-zero status it opens OtpActivity with three extras:
 * the returned otp, the new number and a prepared change_number payload. No change_number request
 * is sent from this class. The fragment also makes its toolbar the activity's action bar, hooks an
 * ActionBarDrawerToggle into the activity's drawer once the activity exists, and removes that
 * toggle when the view is destroyed.
 */
package com.valtalor.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.MainActivity;
import com.valtalor.OtpActivity;
import com.valtalor.R;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.Validations;
import com.valtalor.app.AppController;
import com.valtalor.utils.DialogAlertBox;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMobileNumberFragment extends Fragment
{
    /**
     * Old number, new number and confirmation inputs; they are read only when save is tapped.
     */
    private EditText NewMobile, ConNewMobile,oldMobileNumber;
    private Toolbar toolbar;
    /**
     * Created in onActivityCreated and removed in onDestroyView, so this field must keep the same
     * instance between those two callbacks.
     */
    private ActionBarDrawerToggle toggle;
    /**
     * A new dialog is made for each save attempt and dismissed by whichever Volley listener
     * answers it.
     */
    private ProgressDialog dialog;
    private SessionManager sessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_changemobilenumber,container,false);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Supplies the stored mobile number for the old-number check and the user id for the
        // change_number payload.
        sessionManager=new SessionManager(getActivity());
        ImageView save=(ImageView)v.findViewById(R.id.Save);
        NewMobile=(EditText)v.findViewById(R.id.NewMobile);
        ConNewMobile=(EditText)v.findViewById(R.id.ConNewMobile);
        oldMobileNumber=(EditText)v.findViewById(R.id.oldMobileNumber);

        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each check runs in turn and the first failing one shows an alert and stops: old
                // number format, old leading zero, old number versus session, new format, new
                // leading zero, confirmation match.
                if(Validations.isInvalidMobileNo(oldMobileNumber.getText().toString().trim()))
                {
                    DialogAlertBox.alertBox(getActivity(),"Please enter a valid old mobile number.");
                }
                else if(oldMobileNumber.getText().toString().charAt(0)=='0')
                {
                    DialogAlertBox.alertBox(getActivity(),"Please enter a valid old mobile number.");
                }
                else if (!oldMobileNumber.getText().toString().trim().equals(sessionManager.getMobile().trim()))
                {
                    DialogAlertBox.alertBox(getActivity(),"Old mobile number did not match our records. Please enter the number you used for logging in.");
                }
                else if(Validations.isInvalidMobileNo( NewMobile.getText().toString().trim()))
                {
                    DialogAlertBox.alertBox(getActivity(),"Please enter a valid mobile number.");
                }
                else if(NewMobile.getText().toString().charAt(0)=='0')
                {
                    DialogAlertBox.alertBox(getActivity(),"Please enter a valid mobile number.");
                }
                else if(!NewMobile.getText().toString().trim().equals(ConNewMobile.getText().toString().trim()))
                {
                    DialogAlertBox.alertBox(getActivity(),"New mobile number match failed. Please enter same number in both boxes.");
                }
                else
                {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage("Loading. Please wait.");
                    dialog.show();

                    JSONObject jsonPOst=new JSONObject();
                    try {
                        jsonPOst.put("methodName", "get_otp");
                        // Sends the untrimmed confirmation text; it equals NewMobile only after
                        // trimming.
                        jsonPOst.put("mobile_number",ConNewMobile.getText().toString());
                    } catch (JSONException e) {
                    }

                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                            "http://shop.example/api", jsonPOst,
                            new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    // The dialog is dismissed before the activity check so it
                                    // never stays up. The method then stops if the fragment has
                                    // left its activity, because Toast, Intent and startActivity
                                    // all need one.
                                    dialog.dismiss();
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    try {
                                        int status = response.getInt("status");
                                        // Any non-zero status is treated as success. A status of 0
                                        // only dismisses the dialog and shows the user nothing.
                                        if (status != 0)
                                        {
                                            Toast.makeText(getActivity(), "MSG Send", Toast.LENGTH_SHORT).show();
                                            // This payload is built but not posted here; it is
                                            // only handed to OtpActivity as a string extra.
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("methodName", "change_number");
                                                jsonObject.put("mobile_number", ConNewMobile.getText().toString());
                                                jsonObject.put("user_id", sessionManager.getUserId());

                                            } catch (JSONException e) {
                                                Log.e("JSON EXCEPTION", e.toString());
                                            }
                                            Intent i=new Intent(getActivity(),OtpActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            // Throws JSONException if the reply has no "otp"; the
                                            // catch below then logs it and OtpActivity is not
                                            // started.
                                            i.putExtra("otpNew",response.getString("otp"));
                                            i.putExtra("monoNew",NewMobile.getText().toString());
                                            i.putExtra("jsonPOst",jsonObject.toString());
                                            startActivity(i);
                                        }
                                    }
                                    catch (JSONException e) {
                                        Log.e("JSON EXCEPTION", e.toString());
                                    }
                                }
                            }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                DialogAlertBox.alertBox(getActivity(), "Server Error !");
                            }
                            VolleyLog.d("Error", "Error: " + error.getMessage());
                        }
                    });
                    // Each attempt times out after 50000 ms. retry() rethrows the error, so Volley
                    // gives up after the first failure or timeout and calls the error listener.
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
                    // Queued on the app-wide Volley queue under the tag "Login".
                    AppController.getInstance().addToRequestQueue(jsonObjReq, "Login");
                }
            }
        });
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // Uses the toolbar set in onCreateView, which Android always runs before
        // onActivityCreated. The activity layout must contain a DrawerLayout with id
        // drawer_layout.
        toggle = new ActionBarDrawerToggle(
                getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Detaches the toggle added in onActivityCreated so the drawer stops calling it once this view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).removeDrawerListener(toggle);
    }
}
