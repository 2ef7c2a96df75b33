/*
 * Collects a delivery address and posts it to the server with the add_address method. onCreate
 * wires the back and Save buttons and then calls getDeliveryAreas, which creates the shared
 * progress dialog, fetches the area names into areas and fills the spinner from that same list.
 * Save runs the field checks in a fixed order and, only when all pass, calls saveAddress.
 * saveAddress reuses that dialog, reads the chosen area from areas by spinner position, and
 * finishes the screen when the server's status is nonzero.
 */
package com.valtalor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.utils.DialogAlertBox;
import com.valtalor.utils.NoDefaultSpinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new delivery address for the cart: stored on the server, where it becomes the user's last one.
 */
public class ChangeAddressActivity extends AppCompatActivity {

    private EditText EditTextName;
    private EditText EditTextAddress;
    private EditText EditTextLandMark;
    private EditText EditTextMobile;
    /**
     * NoDefaultSpinner reports INVALID_POSITION until the user picks an item, and the area check
     * relies on that.
     */
    private NoDefaultSpinner NewAre;
    /**
     * Created once in getDeliveryAreas and shown again by saveAddress, so saveAddress must not run
     * before onCreate has called getDeliveryAreas.
     */
    private ProgressDialog dialog;
    private SessionManager sessionManager;
    /**
     * Filled from the delivery-area reply and also backing the spinner's adapter, so a spinner
     * position indexes straight into it.
     */
    private final ArrayList<String> areas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_address);
        sessionManager = new SessionManager(this);
        EditTextName = (EditText) findViewById(R.id.EditTextName);
        EditTextAddress = (EditText) findViewById(R.id.EditTextAddress);
        EditTextLandMark = (EditText) findViewById(R.id.EditTextLandMark);
        EditTextMobile = (EditText) findViewById(R.id.EditTextMobile);
        NewAre = (NoDefaultSpinner) findViewById(R.id.NewAre);
        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        ImageView save = (ImageView) findViewById(R.id.Save);

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run name, area, address, mobile, and only the first failure is reported.
                // The blank test trims but the length test does not: "Raj" (3) fails, "Ravi" (4)
                // passes, and so does "   x" (4 characters untrimmed).
                if (EditTextName.getText().toString().trim().equals("") || EditTextName.getText().toString().length() <= 3) {
                    DialogAlertBox.alertBox(ChangeAddressActivity.this, Constants.MSG_ERR_NAME);
                } else if (NewAre.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                    DialogAlertBox.alertBox(ChangeAddressActivity.this, Constants.MSG_ERR_AREA);
                } else if (EditTextAddress.getText().toString().trim().equals("") || EditTextAddress.getText().toString().length() <= 3) {
                    DialogAlertBox.alertBox(ChangeAddressActivity.this, Constants.MSG_ERR_ADDR);
                } else if (EditTextMobile.getText().toString().trim().equals("") || !(EditTextMobile.getText().toString().length() == 10)) {
                    DialogAlertBox.alertBox(ChangeAddressActivity.this, Constants.MSG_ERR_NUM);
                } else {
                    saveAddress();
                }
            }
        });
        getDeliveryAreas();
    }

    private void getDeliveryAreas() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(Constants.MSG_LOADING);
        dialog.setCancelable(false);
        dialog.show();
        // Each request here is one JSON object naming the server method under TAG_METHOD_NAME,
        // posted to BASE_URL.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.TAG_METHOD_NAME, Constants.METHOD_DELIVERYAREA);
        } catch (JSONException ignored) {
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // Each element of data gives one spinner entry from its areaname. A reply
                    // without data, or an element without areaname, ends in the ignored
                    // JSONException before the adapter is set, though earlier names may already be
                    // in areas.
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        areas.add(data.getJSONObject(i).getString("areaname"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ChangeAddressActivity.this, R.layout.row_layout, areas);
                    adapter.setDropDownViewResource(R.layout.row_layout_dropdown);
                    NewAre.setAdapter(adapter);
                } catch (JSONException ignored) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed on failure too, because it is not cancelable and would
                // otherwise stay over the screen.
                dialog.dismiss();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjReq, "ChangeAddressActivity");
    }

    private void saveAddress() {
        // Shows the dialog created in getDeliveryAreas, still carrying the loading message.
        dialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.TAG_METHOD_NAME, "add_address");
            jsonObject.put("user_id", sessionManager.getUserId());
            jsonObject.put("address_name", EditTextName.getText().toString());
            jsonObject.put(Constants.TAG_ADDRESS, EditTextAddress.getText().toString());
            jsonObject.put(Constants.TAG_LANDMARK, EditTextLandMark.getText().toString());
            // Save has already rejected INVALID_POSITION, so the index lies within areas.
            jsonObject.put(Constants.TAG_AREA, areas.get(NewAre.getSelectedItemPosition()));
            jsonObject.put(Constants.TAG_MOBILE, EditTextMobile.getText().toString());
        } catch (JSONException ignored) {
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // A nonzero status closes this screen and returns to the one that opened it;
                    // status 0 or a missing status leaves it open with no message.
                    if (response.getInt("status") != 0) {
                        finish();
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
        AppController.getInstance().addToRequestQueue(jsonObjReq, "ChangeAddressActivity");
    }
}
