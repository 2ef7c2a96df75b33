/*
 * Shows the signed-in user's order history in a list and lets the user cancel an order or open its
 * details. onCreateView sets up the toolbar and starts a POST to Constants.BASE_URL carrying the
 * user id from SessionManager. The response fills orderList with Orders and binds it through the
 * inner OrderHistoryAdapter, or else reveals the no-order text. onActivityCreated hooks the
 * activity's drawer to the toolbar and onDestroyView unhooks it. The adapter shares the fragment's
 * dialog field and fragment manager, and its cancel request marks an order cancelled locally when
 * the server answers with a nonzero status.
 */
package com.valtalor.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.Constants;
import com.valtalor.MainActivity;
import com.valtalor.R;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.model.Orders;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends Fragment {
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;

    /**
     * The same list object is cleared and refilled on each successful load and handed to the
     * adapter as is, so the adapter sees changes made to its entries.
     */
    private final ArrayList<Orders>  orderList   = new ArrayList<>();
    private       ListView           listView;
    private       SessionManager     sessionManager;
    private       TextView           textNOOrder;
    /**
     * Shared by the history load and the adapter's cancelOrder; each request stores a new dialog
     * here, and each callback dismisses whichever dialog the field holds when it runs.
     */
    private       ProgressDialog     dialog;


    public OrderHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment, container, false);
        textNOOrder = (TextView) v.findViewById(R.id.textNOOrder);
        // Kept in a field because onActivityCreated passes this toolbar to the drawer toggle after
        // the view has been created.
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayUseLogoEnabled(true);

        // sessionManager and listView must be assigned before getOrderHistory() runs. The request body
        // reads the user id, and the response callback writes into listView.
        sessionManager = new SessionManager(getActivity());
        listView = (ListView) v.findViewById(R.id.listView);
        getOrderHistory();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DrawerLayout        drawer = (DrawerLayout) getActivity(). findViewById(R.id.drawer_layout);
        // Built here rather than in onCreateView because it needs the activity's drawer_layout and
        // the toolbar field, which onCreateView has already set; syncState matches the toolbar
        // icon to the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onActivityCreated, so that recreating the view does not
        // leave older toggles attached to the activity's drawer.
        super.onDestroyView();
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).removeDrawerListener(toggle);
    }

    /**
     * Shows a non-cancelable progress dialog, then queues one Volley POST whose JSON body names
     * the server method and the user; Volley delivers both callbacks on the main thread, and each
     * closes the dialog.
     */
    private void getOrderHistory() {

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodName", "order_history");
            // A JSONException from put is swallowed, so the request is still sent with whatever
            // keys were added before it.
            jsonObject.put("user_id", sessionManager.getUserId());
        } catch (JSONException ignored) {}

        // Creating volley request obj
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before the detach check so the dialog closes even when the fragment is
                // no longer attached.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // getActivity returns null once the fragment is detached; returning here skips
                // building the adapter and touching the views.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // Only status 1 fills the list, and any other value shows textNOOrder instead.
                    // A missing key throws JSONException, which the catch below swallows, so
                    // nothing further changes on screen.
                    if (response.getInt("status") == 1) {
                        JSONArray dataObject = response.getJSONArray("order_history");
                        // Cleared first so a repeated load replaces the entries rather than
                        // appending duplicates.
                        orderList.clear();

                        // Every key read in this loop, including firstname and lastname, must be
                        // present in each entry. A missing one throws and ends the loop with
                        // orderList only partly filled and no adapter set.
                        for (int i = 0; i < dataObject.length(); i++) {
                            dataObject.getJSONObject(i).getString("firstname");
                            dataObject.getJSONObject(i).getString("lastname");
                            String order_id      = dataObject.getJSONObject(i).getString("id");
                            String order_no      = dataObject.getJSONObject(i).getString("order_no");
                            String created_dt    = dataObject.getJSONObject(i).getString("created_dt");
                            String final_amount  = dataObject.getJSONObject(i).getString("final_amount");
                            String items         = dataObject.getJSONObject(i).getString("items");
                            String status        = dataObject.getJSONObject(i).getString("status");

                            // The constructor takes its arguments in the order id, order_no,
                            // created_dt, final_amount, items, status.
                            orderList.add(new Orders(order_id, order_no, created_dt, final_amount, items, status));
                        }

                        // A fresh adapter is built on each successful response and holds orderList
                        // itself, so status changes made through it appear after
                        // notifyDataSetChanged.
                        OrderHistoryAdapter  adapter = new OrderHistoryAdapter(getActivity(), orderList);

                        listView.setAdapter(adapter);

                    } else {
                        textNOOrder.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the error through VolleyLog and closes the dialog; nothing is shown to the
                // user and the list stays as it was.
                dialog.dismiss();
                VolleyLog.e("Error", "Error: " + error.toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // Queued under the tag "LoginActivity", the same tag cancelOrder uses for its request.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");

    }


    /**
     * Binds each Orders entry to an order_row view; row positions index directly into orders, the
     * list handed in by the fragment.
     */
    public class  OrderHistoryAdapter extends BaseAdapter {
        final Activity                context;
        final ArrayList<Orders>       orders;
        final SessionManager          sessionManager;

        public OrderHistoryAdapter(Activity context, ArrayList<Orders> orders) {

            this.context = context;
            this.orders = orders;
            // This adapter's own SessionManager, read by cancelOrder for the user id.
            sessionManager = new SessionManager(context);
        }

        @Override
        public Orders getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, not the orders' server ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;
            // Child views are looked up and cached in a ViewHolder stored as the view's tag only
            // for a newly inflated row; recycled rows reuse the cached references.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = context.getLayoutInflater().inflate(R.layout.order_row, parent, false);

                viewHolder.textAmount = (TextView) convertView.findViewById(R.id.textAmount);
                viewHolder.textOrderNO = (TextView) convertView.findViewById(R.id.textOrderNO);
                viewHolder.buttonViewOrder = (Button) convertView.findViewById(R.id.buttonViewOrder);
                viewHolder.buttonViewCancelOrder = (Button) convertView.findViewById(R.id.buttonViewCancelOrder);
                viewHolder.textOrderDate = (TextView) convertView.findViewById(R.id.textDate);
                viewHolder.textOrderStatus = (TextView) convertView.findViewById(R.id.textOrderStatus);
                viewHolder.textItem = (TextView) convertView.findViewById(R.id.textItem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

                viewHolder.textOrderNO.setText(orders.get(position).getOrder_no());
                viewHolder.textOrderDate.setText(orders.get(position).getCreated_dt());
                // Prefixes the rupee sign and a space to the amount string exactly as received, so
                // "250" is shown as the rupee sign followed by " 250".
                viewHolder.textAmount.setText("\u20b9 " + orders.get(position).getFinal_amount());

                // Maps status codes "0" to "6" to labels, and only "0" (Placed) shows the cancel
                // button. Any other value sets neither, so a recycled row keeps the label and
                // button state of the order it showed before.
                if (orders.get(position).getStatus().equals("1")) {
                    viewHolder.textOrderStatus.setText("Confirmed");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.GONE);
                } else if (orders.get(position).getStatus().equals("0")) {
                    viewHolder.textOrderStatus.setText("Placed");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.VISIBLE);
                } else if (orders.get(position).getStatus().equals("2")) {
                    viewHolder.textOrderStatus.setText("Cancelled");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.GONE);
                } else if (orders.get(position).getStatus().equals("3")) {
                    viewHolder.textOrderStatus.setText("Out For Delivery");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.GONE);
                } else if (orders.get(position).getStatus().equals("4")) {
                    viewHolder.textOrderStatus.setText("Delivered");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.GONE);
                } else if (orders.get(position).getStatus().equals("5")) {
                    viewHolder.textOrderStatus.setText("Refunded");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.GONE);
                } else if (orders.get(position).getStatus().equals("6")) {
                    viewHolder.textOrderStatus.setText("Replaced");
                    viewHolder.buttonViewCancelOrder.setVisibility(View.GONE);
                }

                viewHolder.textItem.setText(orders.get(position).getItems());
                // Both listeners are set again on every bind, so a recycled row acts on the
                // position it currently shows, captured through the final parameter.
                viewHolder.buttonViewCancelOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelOrder(position, orders.get(position).getOrder_no(), orders.get(position).getId());
                    }
                });
                viewHolder.buttonViewOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment     fragment = new OrderDetailFragment();
                        Bundle       bundle = new Bundle();
                        bundle.putString("order_no", orders.get(position).getOrder_no());
                        fragment.setArguments(bundle);
                        // add keeps this fragment beneath the detail in R.id.FrameLay, and the
                        // back-stack entry lets Back remove the detail and return here.
                        getFragmentManager().beginTransaction().add(R.id.FrameLay, fragment).addToBackStack("ProductDetail").commit();

                    }
                });

            return convertView;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        /**
         * Replaces the shared dialog and sends a cancel_order POST with order number, id and user
         * id. A nonzero status rewrites the local entry's status to "2", which getView labels
         * Cancelled with the cancel button hidden, then redraws. Status 0 or an error leaves the
         * row unchanged.
         */
        public void cancelOrder(final int pos, String order_no, String order_id) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading. Please wait.");
            dialog.setCancelable(false);
            dialog.show();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("methodName", "cancel_order");
                jsonObject.put("order_no", order_no);
                jsonObject.put("order_id", order_id);
                jsonObject.put("user_id", sessionManager.getUserId());
            } catch (JSONException ignored) {}

            // Creating volley request obj
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dialog.dismiss();
                    try {
                        int status = response.getInt("status");
                        if (status != 0) {
                            orders.get(pos).setStatus("2");
                            notifyDataSetChanged();
                        }

                    } catch (JSONException ignored) {}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    VolleyLog.d("Error", "Error: " + error.getMessage());
                }
            });
            // The timeout is 50000 ms, and retry rethrows the error, so Volley gives up after the
            // first failed attempt instead of retrying.
            jsonObjReq.setRetryPolicy(new RetryPolicy() {
                public int getCurrentTimeout() {
                    return 50000;
                }

                public int getCurrentRetryCount() {
                    return 50000;
                }

                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });
            AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
        }

        /**
         * Holds the row's child views so getView can skip findViewById when it reuses a row.
         */
        class  ViewHolder {
            TextView textOrderNO;
            Button   buttonViewOrder;
            Button   buttonViewCancelOrder;
            TextView textOrderDate;
            TextView textOrderStatus;
            TextView textItem;
            TextView textAmount;
            TextView textName;
            TextView Price;
        }
    }

}
