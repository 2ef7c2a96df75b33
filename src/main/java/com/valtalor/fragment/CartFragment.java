/*
 * Shows the user's cart as a list, lets them change item quantities, and places the order against
 * one delivery address. onCreate wires the header, the footer buttons and the address panel, then
 * asks the server for the address and for the cart. onResume asks for the address again. Every
 * server call posts a JSON body with a methodName to Constants.BASE_URL through the app's Volley
 * queue and shows a blocking progress dialog until the answer arrives. The inner adapter edits the
 * same Cart list the activity fills, and its setTotal writes the price field that placeOrder later
 * sends.
 */
package com.valtalor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.ChangeAddressActivity;
import com.valtalor.Constants;
import com.valtalor.MainActivity;
import com.valtalor.OrderConfirmActivity;
import com.valtalor.R;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.model.Cart;
import com.valtalor.utils.DialogAlertBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the cart screen. Its fields carry state between the asynchronous responses and
 * the click handlers, so each one holds a useful value only after the response that fills it has
 * arrived.
 */
public class CartFragment extends AppCompatActivity {
    /**
     * Rows shown by CartAdapter. The adapter is given this same list object, so an edit made
     * through either reference shows in both. getCartItems clears and refills it on each load.
     */
    private final ArrayList<Cart> cartlist = new ArrayList<>();
    /**
     * Delivery address picked by getAddress and sent as-is by placeOrder. address_id stays null
     * until an address response with at least one entry arrives, and the place-order button checks
     * for that.
     */
    private String mobile, address_id, name, address, address2, area;
    private SessionManager sessionManager;
    private ListView listView;
    private View footerView;
    private TextView textViewTotal, textViewTotalAmount, textViewAddress, textViewDeliveryAmount;
    /**
     * price holds the subtotal first and, once setTotal has run, the payable amount including any
     * delivery charge. It stays 0 until the adapter has drawn a row. delivery_charges comes from
     * the cart response or from Constants.TAG_DEL_CHARGE.
     */
    private int price = 0, delivery_charges = 0;
    /**
     * Progress dialog shared by getCartItems and updateAllCart. Each call replaces it, and a
     * response handler dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cart);

        // The toolbar serves as the action bar with an empty title, so only the logo shows in it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Back arrow in the layout: it starts MainActivity, clearing the activities above it, and
        // closes this screen.
        ImageView imageBack = (ImageView) findViewById(R.id.imageBack);
        assert imageBack != null;
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CartFragment.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        setTitle("");
        sessionManager = new SessionManager(this);

        listView = (ListView) findViewById(R.id.listView);
        // The header is added while no adapter is set on the list yet.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.cart_new_header, listView, false));
        // The footer holds the totals, the address panel and the order buttons. It is attached to
        // the list only after all of its views have been wired.
        footerView = getLayoutInflater().inflate(R.layout.listview_footer, listView, false);

        textViewDeliveryAmount = (TextView) footerView.findViewById(R.id.textViewDeliveryAmount);
        // Adding more items goes through onBackPressed, which leads back to MainActivity.
        TextView item_addmore = (TextView) footerView.findViewById(R.id.item_addmore);
        item_addmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView buttonPlaceOrder = (TextView) footerView.findViewById(R.id.buttonPlaceOrder);
        buttonPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // address_id is still null if getAddress has not loaded any address, so an order
                // is not sent without a shipping address id.
                if (address_id==null){
                    DialogAlertBox.alertBox(CartFragment.this,"Please Try Again");

                }else {
                    try {
                        placeOrder();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        textViewTotal = (TextView) footerView.findViewById(R.id.textViewTotal);
        textViewTotalAmount = (TextView) footerView.findViewById(R.id.textViewTotalAmount);
        textViewAddress = (TextView) footerView.findViewById(R.id.textViewAddress);
        // Opens the address screen. When the user comes back, the getAddress call in onResume
        // picks up the new choice.
        ImageView changeAddress = (ImageView) footerView.findViewById(R.id.changeAddress);

        changeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CartFragment.this, ChangeAddressActivity.class);
                startActivity(intent);
            }
        });
        // Runs alongside the cart load below. Each of the two requests shows its own progress
        // dialog, and they can finish in either order.
        getAddress();

        // The footer is attached before getCartItems sets the adapter, so it already appears when
        // the rows are first drawn.
        listView.addFooterView(footerView);

        getCartItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the front, including the first start, so a fresh launch requests
        // the address twice: once here and once in onCreate.
        getAddress();
    }

    /**
     * Fetches the user's saved addresses and shows one of them in the footer. Each entry of data
     * overwrites the address fields and the text, so the last entry in the array is the one the
     * order uses. With an empty array or status 0, the previous values stay. A JSON error leaves
     * the fields as far as they had been parsed.
     */
    private void getAddress() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodName", "user_addresses");
            jsonObject.put("user_id", sessionManager.getUserId());
        } catch (JSONException e) {

        }

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so it closes even when the body
                        // lacks the expected keys.
                        dialog.dismiss();
                        try {
                            int status = response.getInt("status");
                            if (status != 0) {

                                JSONArray dataObject = response.getJSONArray("data");
                                for (int i = 0; i < dataObject.length(); i++) {
                                    address_id = dataObject.getJSONObject(i).getString("id");
                                    name = dataObject.getJSONObject(i).getString("address_name");
                                    address = dataObject.getJSONObject(i).getString("address");
                                    address2 = dataObject.getJSONObject(i).getString("address2");
                                    area = dataObject.getJSONObject(i).getString("area");
                                    mobile = dataObject.getJSONObject(i).getString("mobile");

                                    textViewAddress.setText(name + ",\nAddress : " + address + ",\nLandmark : " + address2 + ",\nArea : " + area + ",\nMobile : " + mobile);


                                }

                            }
                        } catch (JSONException e1) {

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });

        // Each attempt gets a 50000 ms timeout. retry rethrows the error, so Volley does not
        // resend the request and the error listener runs on the first failure.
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
        // Every request in this class is queued under this same tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item pops the fragment back stack. The default handling still runs, because the
        // result of super is returned either way.
        if (item.getItemId() == android.R.id.home)
            getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the cart and rebuilds the list. Status 0 sets the stored cart count to 0 and sends the
     * user back to MainActivity. Any other status turns each entry into a Cart row. A new adapter
     * is then set over the refilled list, which redraws the rows and recomputes the totals.
     */
    private void getCartItems() {


        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodName", "get_cart_items");
            jsonObject.put("user_id", sessionManager.getUserId());
        } catch (JSONException e) {

        }

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("resposne", response.toString());
                        dialog.dismiss();
                        try {
                            int status = response.getInt("status");

                            if (status == 0) {
                                sessionManager.saveCartCount("0");
                                onBackPressed();

                            } else {

                                // Clearing before refilling keeps a reload, such as the one after
                                // updateAllCart, from duplicating rows.
                                cartlist.clear();
                                JSONArray dataObject = response.getJSONArray("data");

                                for (int i = 0; i < dataObject.length(); i++) {

                                    String cart_id = dataObject.getJSONObject(i).getString("cart_id");
                                    // The cart id is saved once per row, so the id of the last row
                                    // is the one that updateCart, updateAllCart and placeOrder
                                    // send.
                                    sessionManager.saveCartID(cart_id);

                                    String product_id = dataObject.getJSONObject(i).getString("product_id");
                                    String product_name = dataObject.getJSONObject(i).getString("product_name");
                                    // Only checked for presence; the values are not shown in the cart
                                    dataObject.getJSONObject(i).getString("image");
                                    dataObject.getJSONObject(i).getString("description");
                                    String quantity = dataObject.getJSONObject(i).getString("quantity");

                                    String available_qty = dataObject.getJSONObject(i).getString("available_qty");

                                    // A row without a price keeps an empty string. setTotal skips
                                    // such rows, so they add nothing to the total.
                                    String price = "";
                                    if (dataObject.getJSONObject(i).has("price"))
                                        price = dataObject.getJSONObject(i).getString("price");

                                    cartlist.add(new Cart(product_id, product_name, quantity, price,available_qty));
                                }

                                // Read on every load before the adapter is built, so the setTotal
                                // calls made from getView already see the current charge.
                                if (response.has("delivery_charges"))
                                    delivery_charges = response.getInt("delivery_charges");
                                else
                                    delivery_charges = Constants.TAG_DEL_CHARGE;

                                // A missing total_qty key throws here, before the new adapter is
                                // set.
                                sessionManager.saveCartCount(response.getString("total_qty"));
                                CartAdapter adapter = new CartAdapter(CartFragment.this, cartlist);
                                listView.setAdapter(adapter);
                            }
                        } catch (JSONException e1) {
                            Log.e("JSON EXCEPTION", e1.toString());
                        }
                        // Runs after both branches and after a JSON error. An empty list hides the
                        // footer, so neither the totals nor the order button show.
                        if (cartlist.size() == 0) {
                            footerView.setVisibility(View.GONE);
                        }
                        setTitle("");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                VolleyLog.e("Error", "Error: " + error.toString());
            }
        });

        // Same policy as in getAddress: one attempt with a 50000 ms timeout.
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
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
    }


    /**
     * Sends the order using the current price field as final_amount and the address loaded by
     * getAddress. Status 0 is answered with a dialog whose title is data and whose text lists each
     * entry of available with its available quantity. Yes asks the server to adjust the whole
     * cart, and No only closes the dialog. Any other status carries an order number, resets the
     * stored cart count and opens the confirmation screen.
     */
    private void placeOrder() throws JSONException {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("methodName", "place_order");
        // Appending to an empty string sends the amount as text. It includes the delivery charge
        // when setTotal added one. Example: rows of 2 × 100 and 1 × 150 give 350, which is below
        // 500, so with a delivery charge of 40 the value sent is 390.
        jsonObject.put("final_amount", price + "");
        jsonObject.put("shipping_address_id", address_id);
        jsonObject.put("user_id", sessionManager.getUserId());
        jsonObject.put("cart_id", sessionManager.getCartId());
        jsonObject.put("address_name", name);
        jsonObject.put("address", address);
        jsonObject.put("area", area);
        jsonObject.put("landmark", address2);
        jsonObject.put("mobile", mobile);
        Log.e("errror", jsonObject.toString());
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        try {
                            int status = response.getInt("status");
                            if (status == 0) {
                                String error = response.getString("data");
                                JSONArray jsonArray = response.getJSONArray("available");

                                // Builds one block per item, for example "Item : Milk" then
                                // "Available quantity : 2", separates the blocks with a blank line
                                // and ends with the question.
                                String data = "";
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String name = jsonArray.getJSONObject(i).getString("name");
                                    String available_qty = jsonArray.getJSONObject(i).getString("available_qty");

                                    data = data + "Item : " + name + "\n" +
                                            "Available quantity : " + available_qty + "\n\n";

                                }
                                data = data + "Do you want to update cart?";
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CartFragment.this);
                                alertDialog.setTitle(error);
                                alertDialog.setMessage(data);
                                alertDialog.setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // updateAllCart reloads the cart once the server
                                                // answers, so the rows then show the server's
                                                // quantities.
                                                updateAllCart();
                                            }
                                        });
                                alertDialog.setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                alertDialog.show();

                            } else {
                                // A success answer without a data object or order_no throws, and
                                // the catch below reports it.
                                String order_no = response.getJSONObject("data").getString("order_no");
                                sessionManager.saveCartCount("0");
                                Intent intent = new Intent(CartFragment.this, OrderConfirmActivity.class);
                                intent.putExtra("order_no", order_no);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            // Also reached when a status 0 answer lacks data or available.
                            DialogAlertBox.alertBox(CartFragment.this, "Server Error !");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                DialogAlertBox.alertBox(CartFragment.this, "Server Error !");
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });

        // Same single-attempt policy as the other requests in this class.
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
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
    }

    @Override
    public void onBackPressed() {

        // super ends this activity. CLEAR_TOP then removes any activities above an existing
        // MainActivity in the task, and the final finish closes this screen.
        super.onBackPressed();
        Intent intent = new Intent(CartFragment.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the server to adjust the whole cart, identified by the saved cart id. Whatever the
     * answer says, it then reloads the list with getCartItems. On a network error the cart stays
     * as shown.
     */
    private void updateAllCart() {


        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodName", "update_all_cart");
            jsonObject.put("cart_id", sessionManager.getCartId());
        } catch (JSONException e) {

        }

        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("resposne", response.toString());
                        dialog.dismiss();
                        // getCartItems puts a new dialog into the shared field, so the dismiss has
                        // to come first. In the reverse order the new dialog would be closed and
                        // the old one would stay on screen.
                        getCartItems();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                VolleyLog.e("Error", "Error: " + error.toString());
            }
        });

        // One attempt with a 50000 ms timeout, as in the other requests.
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
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
    }


    /**
     * Adapter over the activity's cart list. It draws each row and sends quantity changes to the
     * server. It patches a row only after a successful answer, then recomputes the totals into the
     * activity's footer views and price field.
     */
    public class CartAdapter extends BaseAdapter {

        final Activity context;
        /**
         * Same object as the activity's cartlist, so a removal made here matches what the activity
         * reads.
         */
        final ArrayList<Cart> ProductArrayList;
        final SessionManager sessionManager;
        /**
         * Progress dialog of the latest updateCart call, dismissed in that call's response
         * handlers.
         */
        ProgressDialog dialog;

        public CartAdapter(Activity context, ArrayList<Cart> ProductArrayList) {
            this.context = context;
            this.ProductArrayList = ProductArrayList;
            sessionManager = new SessionManager(context);
        }

        @Override
        public int getCount() {
            return ProductArrayList.size();
        }

        @Override
        public Cart getItem(int position) {
            return ProductArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift when a row before them is removed.
            return position;
        }

        /**
         * Reuses the row's ViewHolder when convertView is recycled. It then rebinds the text and
         * click listeners for this position, because a recycled row may have shown another item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = context.getLayoutInflater().inflate(R.layout.cart_new_row, parent, false);
                holder.ProductName = (TextView) convertView.findViewById(R.id.ProductName);
                holder.buttonDelete = (ImageView) convertView.findViewById(R.id.buttonDelete);
                holder.Price = (TextView) convertView.findViewById(R.id.Price);
                holder.textQuantity = (TextView) convertView.findViewById(R.id.textQuantity);
                holder.imageViewAdd = (ImageView) convertView.findViewById(R.id.imageViewAdd);
                holder.imageViewRemove = (ImageView) convertView.findViewById(R.id.imageViewRemove);


                convertView.setTag(holder);
                Log.e("created", "run");
            } else {
                holder = (ViewHolder) convertView.getTag();
                Log.e("show", "run");
            }
            // Totals are recomputed on every row draw, so the footer matches the list before any
            // click.
            setTotal();

            holder.ProductName.setText(ProductArrayList.get(position).getProduct_name());
            // Shows the unit price of the row. An empty price shows only the currency sign.
            holder.Price.setText("₹ " + ProductArrayList.get(position).getPrice());
            holder.textQuantity.setText(ProductArrayList.get(position).getQuantity());


            holder.imageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Checks the stock left after the cart quantity. Example: available 5 and
                    // quantity 5 leave 0, so the toast shows and no request is sent. Available 5
                    // and quantity 3 send add_to_cart with quantity 1.
                    int available_qty = Integer.parseInt(ProductArrayList.get(position).getAvailable_qty());

                    if (available_qty - Integer.parseInt(ProductArrayList.get(position).getQuantity()) <= 0)
                        Toast.makeText(CartFragment.this, "This product is sold out for today.", Toast.LENGTH_SHORT).show();
                    else
                    updateCart(1, "add_to_cart", ProductArrayList.get(position).getProduct_id(), ProductArrayList.get(position).getPrice(), position);
                }
            });

            holder.imageViewRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A quantity of 1 removes the row through remove_from_cart with 0. Above 1,
                    // the new quantity goes out with update_cart: for example, 3 sends update_cart
                    // with 2. A quantity of 0 sends nothing.
                    if (Integer.parseInt(ProductArrayList.get(position).getQuantity()) != 0) {
                        if (Integer.parseInt(ProductArrayList.get(position).getQuantity()) == 1)
                            updateCart(Integer.parseInt(ProductArrayList.get(position).getQuantity()) - 1, "remove_from_cart", ProductArrayList.get(position).getProduct_id(), ProductArrayList.get(position).getPrice(), position);
                        else
                            updateCart(Integer.parseInt(ProductArrayList.get(position).getQuantity()) - 1, "update_cart", ProductArrayList.get(position).getProduct_id(), ProductArrayList.get(position).getPrice(), position);
                    }

                }
            });

            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Delete sends the current quantity minus one. The remove_from_cart handler
                    // adds the one back, so the stored cart count drops by the full row quantity.
                    updateCart(Integer.parseInt(ProductArrayList.get(position).getQuantity()) - 1, "remove_from_cart", ProductArrayList.get(position).getProduct_id(), ProductArrayList.get(position).getPrice(), position);

                }
            });

            return convertView;
        }

        /**
         * Posts one cart change. Only on a status other than 0 does it mirror the change locally:
         * add raises the row quantity by one, remove_from_cart drops the row, and any other method
         * lowers it by one. qty is what the server receives: 1 for an add, the new quantity for
         * update_cart, and the quantity minus one for remove_from_cart. pos is the position the
         * row had when it was drawn.
         */
        public void updateCart(final int qty, final String method_name, String product_id, String price, final int pos) {

            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading. Please wait.");
            dialog.setCancelable(false);
            dialog.show();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("methodName", method_name);
                jsonObject.put("product_id", product_id);
                jsonObject.put("price", price);
                jsonObject.put("quantity", qty);
                jsonObject.put("cart_id", sessionManager.getCartId());
                jsonObject.put("user_id", sessionManager.getUserId());
            } catch (JSONException e) {
                Log.e("JSON EXCEPTION", e.toString());
            }
            Log.e("JSON POst", jsonObject.toString());
            Log.e("JSON POst", Constants.BASE_URL);

            final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("resposne", response.toString());
                            dialog.dismiss();
                            try {
                                int status = response.getInt("status");
                                if (status != 0) {
                                    switch (method_name) {
                                        case "add_to_cart":
                                            // cartlist and ProductArrayList are the same list, so
                                            // this reads and writes the same row.
                                            cartlist.get(pos).setQuantity((Integer.parseInt(ProductArrayList.get(pos).getQuantity()) + 1) + "");
                                            break;
                                        case "remove_from_cart":
                                            // Rows after pos shift down by one.
                                            // notifyDataSetChanged redraws them, so their
                                            // listeners capture the new positions.
                                            cartlist.remove(pos);
                                            if (ProductArrayList.size() == 0) {
                                                footerView.setVisibility(View.GONE);
                                                // An emptied cart is reloaded, and that reload takes
                                                // the status 0 path if the server reports no items.
                                                getCartItems();
                                            }
                                            // Lowers the stored count by the removed row's
                                            // quantity, which is qty + 1. Example: deleting a row
                                            // of 3 sends qty 2, so a count of 7 becomes 4.
                                            sessionManager.saveCartCount((Integer.parseInt(sessionManager.getCartCount()) - (qty + 1)) + "");
                                            notifyDataSetChanged();
                                            break;
                                        default:
                                            cartlist.get(pos).setQuantity((Integer.parseInt(ProductArrayList.get(pos).getQuantity()) - 1) + "");
                                            if (ProductArrayList.size() == 0) {
                                                getCartItems();
                                            }
                                            break;
                                    }
                                    // Redraws first, then setTotal writes the new sums into the
                                    // footer. invalidateOptionsMenu asks the activity to rebuild
                                    // its options menu.
                                    notifyDataSetChanged();
                                    setTotal();
                                    context.invalidateOptionsMenu();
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

            // Same single-attempt policy with a 50000 ms timeout.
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
            AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
        }

        /**
         * Sums quantity × unit price over the rows that have a price and writes the subtotal,
         * delivery and total into the footer. Rows with an empty price are skipped. A non-numeric
         * quantity or price throws NumberFormatException. The price field ends up as the payable
         * total that placeOrder sends.
         */
        public void setTotal() {
            price = 0;
            for (int i = 0; i < ProductArrayList.size(); i++) {
                if (!ProductArrayList.get(i).getPrice().equals(""))
                    price += Integer.parseInt(ProductArrayList.get(i).getQuantity()) * Integer.parseInt(ProductArrayList.get(i).getPrice());
            }
            textViewTotal.setText("₹ " + price);
            // Orders below 500 pay the delivery charge, which is added to the amount sent with the order
            if (price < 500) {
                textViewDeliveryAmount.setText("₹ " + delivery_charges);
                textViewTotalAmount.setText("₹ " + (price + delivery_charges));
                // From here on, price includes delivery, so it no longer equals the subtotal in
                // textViewTotal. Example: a subtotal of 350 with a delivery charge of 40 leaves
                // price at 390. A subtotal of 500 stays 500, with delivery shown as 0.
                price = price + delivery_charges;
            } else {
                textViewDeliveryAmount.setText("₹ 0");
                textViewTotalAmount.setText("₹ " + price);
            }
        }

        /**
         * Holds the row's views, so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {

            TextView ProductName;
            ImageView imageViewAdd, imageViewRemove, buttonDelete;
            TextView Price;
            TextView textQuantity;

        }

    }

}
