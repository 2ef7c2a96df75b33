/*
 * Binds a list of Product objects to list rows and lets a logged-in user change each product's
 * cart quantity from its row. getView fills a recycled row through a ViewHolder, showing price,
 * weight, stock state, first image and cart quantity, and wires the add and remove buttons. Add
 * goes through addCart and remove through updateCart. Both post a JSON body to the shop API. On a
 * non-zero status they change the product's quantity in the shared list, save a new cart count in
 * the SessionManager, rebuild the options menu and redraw the rows. Without a login session,
 * either button shows a prompt leading to LoginActivity.
 */
package com.valtalor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.model.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends BaseAdapter {

    /*
    ArrayList Initialisation
     */
    private final ArrayList<Product> ProductArrayList;
    /*
    Activity Initialisation
     */
    private final Activity context;
    /**
     * Supplies the login state, user id, cart id and the cart count, which is kept as a string;
     * both request methods read and write it.
     */
    private final SessionManager sessionManager;

    /**
     * Shared by updateCart and addCart. Each call replaces it with a new non-cancelable dialog,
     * and that request's response or error listener dismisses whatever dialog the field holds
     * then. cartItem's error listener also dismisses it.
     */
    private ProgressDialog dialog;

    /**
     * The list is used as given, so the caller's Product objects are the ones whose cart
     * quantities change after a successful request.
     */
    public ProductAdapter(Activity context, ArrayList<Product> ProductArrayList) {
        this.context = context;
        this.ProductArrayList = ProductArrayList;
        sessionManager = new SessionManager(context);

    }


    @Override
    public int getCount() {
        /*
        Return the array list size
         */
        return ProductArrayList.size();
    }

    @Override
    public Product getItem(int position) {
        return ProductArrayList.get(position);
    }

    /**
     * Uses the position as the id, so ids stay stable only while the list order does not change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when the list view offers one. Only a fresh row is inflated and has its
     * child views looked up, once, into a ViewHolder stored as its tag. Every value and click
     * listener below is set again on each call, because a recycled row still carries those of the
     * product it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the list view adds it itself.
            convertView = context.getLayoutInflater().inflate(
                    R.layout.proudctrow, parent, false);
            holder.ProductName = (TextView) convertView
                    .findViewById(R.id.ProductName);
            holder.description = (TextView) convertView
                    .findViewById(R.id.description);
            holder.Gram = (TextView) convertView
                    .findViewById(R.id.Gram);
            holder.Price = (TextView) convertView
                    .findViewById(R.id.Price);


            holder.textViewOutOFStock = (TextView) convertView.findViewById(R.id.textViewOutOFStock);

            holder.llqtyLayout = (LinearLayout) convertView.findViewById(R.id.llqtyLayout);

            holder.imageView2 = (ImageView) convertView
                    .findViewById(R.id.imageView2);

            holder.textImageQuantity = (TextView) convertView
                    .findViewById(R.id.textImageQuantity);
            holder.textQuantity = (TextView) convertView
                    .findViewById(R.id.textQuantity);


            holder.rlImage = (RelativeLayout) convertView
                    .findViewById(R.id.rlImage);

            holder.imageViewAdd = (ImageView) convertView
                    .findViewById(R.id.imageViewAdd);

            holder.imageViewRemove = (ImageView) convertView
                    .findViewById(R.id.imageViewRemove);


            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ProductName.setText(ProductArrayList.get(position).getName());
        holder.description.setText(ProductArrayList.get(position).getDescription());

        // An empty weight blanks the text so a recycled row does not keep another product's
        // weight. Otherwise weight 500 and unit g show as " 500 g apx".
        if (!ProductArrayList.get(position).getWeight().equals("")) {
            holder.Gram.setText(" " + ProductArrayList.get(position).getWeight() + " " + ProductArrayList.get(position).getUnit() + " apx");
        } else {
            holder.Gram.setText("");
        }

        // The available quantity arrives as a string and must hold an integer; Integer.parseInt
        // throws NumberFormatException otherwise, and that exception leaves getView.
        int available_qty = Integer.parseInt(ProductArrayList.get(position).getAvailable_qty());

        // Stock left is available minus what is already in the cart. With 5 available and 5 in the
        // cart the result is 0, so the out-of-stock label shows and the quantity controls hide.
        // With 3 in the cart, 2 remain and the controls show.
        if ((available_qty - ProductArrayList.get(position).getCart_quantity()) <= 0) {
            holder.textViewOutOFStock.setVisibility(View.VISIBLE);
            holder.llqtyLayout.setVisibility(View.GONE);
        } else {
            holder.textViewOutOFStock.setVisibility(View.GONE);
            holder.llqtyLayout.setVisibility(View.VISIBLE);

        }

        holder.Price.setText(" ₹ " + ProductArrayList.get(position).getPrice());

        try {
            // The image field holds a JSON array of objects; only the first object's image name is
            // appended to the base path.
            JSONArray jsonArray = new JSONArray(ProductArrayList.get(position).getImage());
            if (jsonArray.length() > 0) {
                Picasso.with(context).load(
                        "http://shop.example/adminassets/product_images/"
                                + jsonArray.getJSONObject(0).getString("image")).error(R.drawable.ic_none).placeholder(R.drawable.ic_none).fit()
                        .into(holder.imageView2);
            } else {
                // Cancelling matters on a recycled row, since a load started for an earlier
                // product could otherwise finish later and fill this row. On a JSONException
                // nothing is set, so the row keeps whatever image it had.
                Picasso.with(context).cancelRequest(holder.imageView2);
                holder.imageView2.setImageResource(R.drawable.ic_none);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageViewPage.class);
                // Hands the raw image JSON string on to ImageViewPage, not the built URL.
                intent.putExtra("image", ProductArrayList.get(position).getImage());
                context.startActivity(intent);
            }
        });


        // The badge over the image shows only while the product has at least one unit in the cart.
        if (ProductArrayList.get(position).getCart_quantity() == 0) {
            holder.rlImage.setVisibility(View.GONE);
        } else {
            holder.rlImage.setVisibility(View.VISIBLE);
        }

        // Badge and quantity control show the same number. The empty-string prefix turns the int
        // into text, so setText does not treat it as a string resource id.
        holder.textQuantity.setText("" + ProductArrayList.get(position).getCart_quantity());

        holder.textImageQuantity.setText("" + ProductArrayList.get(position).getCart_quantity());

        // position is captured by the listener. Because the listener is replaced on every bind, a
        // recycled row acts on the product it currently shows.
        holder.imageViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sessionManager.isLogin()) {
                    // Always asks the server to add a single unit; the local quantity changes only
                    // after a successful response in addCart.
                    addCart(1, "add_to_cart", ProductArrayList.get(position).getId(), ProductArrayList.get(position).getPrice(), position, sessionManager.getCartId());
                } else {

                    // setCancelable(false) keeps back or an outside tap from closing the prompt.
                    // Login opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the
                    // current activity; Cancel just closes the prompt.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Please login to continue.")
                            .setCancelable(false)
                            .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                    context.finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();


                }


            }
        });


        holder.imageViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sessionManager.isLogin()) {
                    // Nothing is sent when the quantity is already zero. The last unit goes out as
                    // remove_from_cart with quantity 0. Any higher quantity goes out as
                    // update_cart with one less, so 3 becomes a request for 2.
                    if (ProductArrayList.get(position).getCart_quantity() != 0) {
                        if (ProductArrayList.get(position).getCart_quantity() == 1) {
                            updateCart(ProductArrayList.get(position).getCart_quantity() - 1, "remove_from_cart", ProductArrayList.get(position).getId(), ProductArrayList.get(position).getPrice(), position, sessionManager.getCartId());
                        } else {
                            updateCart(ProductArrayList.get(position).getCart_quantity() - 1, "update_cart", ProductArrayList.get(position).getId(), ProductArrayList.get(position).getPrice(), position, sessionManager.getCartId());
                        }
                    }
                } else {


                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Please login to continue.")
                            .setCancelable(false)
                            .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                    context.finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();

                }

            }
        });
        return convertView;
    }

    /**
     * Sends a product's new quantity for the session's cart. Once the server answers with a
     * non-zero status, it lowers the local quantity and the saved cart count.
     */
    private void updateCart(final int qty, final String method_name, final String product_id, final String price, final int pos, final String cart_id) {

        /*
        Show the loading animation
         */

        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading. Please wait.");
        dialog.setCancelable(false);
        dialog.show();
        // A JSONException while building the body is swallowed, and the request still goes out
        // with the keys put before it.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("methodName", method_name);
            jsonObject.put("product_id", product_id);
            jsonObject.put("price", price);
            jsonObject.put("quantity", qty);
            jsonObject.put("cart_id", cart_id);
            jsonObject.put("user_id", sessionManager.getUserId());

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
                        // The dialog is dismissed before the status is read, so it closes even
                        // when the response cannot be parsed.
                        dialog.dismiss();
                        try {
                            final int status = response.getInt("status");

                            if (status != 0) {

                                if (method_name.equals("add_to_cart")) {
                                    ProductArrayList.get(pos).setCart_quantity(ProductArrayList.get(pos).getCart_quantity() + 1);
                                    sessionManager.saveCartCount("" + (Integer.parseInt(sessionManager.getCartCount()) + 1));

                                }
                                // For both names the remove button sends, remove_from_cart and
                                // update_cart, the product's quantity and the saved count each
                                // drop by one. A saved count of "4" is parsed, lowered and stored
                                // back as "3", so the saved value must parse as an int.
                                if (method_name.equals("remove_from_cart")) {
                                    ProductArrayList.get(pos).setCart_quantity(ProductArrayList.get(pos).getCart_quantity() - 1);
                                    sessionManager.saveCartCount("" + (Integer.parseInt(sessionManager.getCartCount()) - 1));

                                } else {

                                    sessionManager.saveCartCount("" + (Integer.parseInt(sessionManager.getCartCount()) - 1));
                                    ProductArrayList.get(pos).setCart_quantity(ProductArrayList.get(pos).getCart_quantity() - 1);

                                }

                                // invalidateOptionsMenu makes the activity build its options menu
                                // again. notifyDataSetChanged rebinds the visible rows, which
                                // recomputes stock and quantity from the updated list. With status
                                // 0 none of this runs and nothing local changes.
                                context.invalidateOptionsMenu();
                                notifyDataSetChanged();

                            }


                        } catch (final JSONException ignored) {
                            /*
                            if some Exception occur
                             */
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                /*
                if no response from server or some error occur
                 */
                dialog.dismiss();
                // On a network or server error the dialog closes and the error is logged. The list
                // and saved count stay unchanged, so the row keeps its old quantity.
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });

        // Requests go through the app-wide queue held by AppController, tagged with the same
        // string as the other requests here.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");

    }

    /**
     * Adds one unit of a product to the cart. On a non-zero status it first queues cartItem, then
     * raises the local quantity by one and saves the cart_qty from the response's data object as
     * the cart count.
     */
    private void addCart(final int qty, final String method_name, final String product_id, final String price, final int pos, final String cart_id) {

        /*
        Show the loading animation
         */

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
            jsonObject.put("cart_id", cart_id);
            jsonObject.put("user_id", sessionManager.getUserId());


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

                                // cartItem only queues a request. If that request succeeds, its
                                // total_qty is saved later and replaces the cart_qty saved below;
                                // it also stores a cart id.
                                cartItem();

                                // The quantity is raised before data.cart_qty is read. If that
                                // read throws, the list already holds the new quantity, but this
                                // callback does not refresh the menu and rows.
                                ProductArrayList.get(pos).setCart_quantity(ProductArrayList.get(pos).getCart_quantity() + 1);
                                sessionManager.saveCartCount(response.getJSONObject("data").getString("cart_qty"));
                                context.invalidateOptionsMenu();
                                notifyDataSetChanged();

                            }


                        } catch (final JSONException ignored) {
                            /*
                            if some Exception occur
                             */
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                /*
                if no response from server or some error occur
                 */
                dialog.dismiss();
                VolleyLog.d("Error", "Error: " + error.getMessage());
            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");

    }

    /**
     * Fetches the user's cart items and stores the reported total quantity and a cart id in the
     * session. It shows no dialog of its own, and addCart's success path is its only caller.
     */
    private void cartItem() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodName", "get_cart_items");
            jsonObject.put("user_id", sessionManager.getUserId());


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
                        try {
                            JSONArray dataObject = response.getJSONArray("data");

                            // total_qty is saved before the loop, so the count is kept even if a
                            // later item lacks a field.
                            sessionManager.saveCartCount(response.getString("total_qty"));


                            for (int i = 0; i < dataObject.length(); i++) {

                                String cart_id = dataObject.getJSONObject(i).getString("cart_id");
                                // Each item overwrites the saved cart id, so the last one wins:
                                // with three items the third one's cart_id is kept. An empty data
                                // array leaves the saved id as it was.
                                sessionManager.saveCartID(cart_id);

                                // Only checks that the remaining fields are present
                                dataObject.getJSONObject(i).getString("product_id");
                                dataObject.getJSONObject(i).getString("product_name");
                                dataObject.getJSONObject(i).getString("image");
                                dataObject.getJSONObject(i).getString("description");
                                dataObject.getJSONObject(i).getString("quantity");


                            }


                        } catch (final JSONException ignored) {
                            /*
                            if some Exception occur
                             */
                        }
                    }
                }, new Response.ErrorListener() {
            // Dismisses the dialog field, which at this point holds the dialog addCart created and
            // already dismissed before calling this method.
            @Override
            public void onErrorResponse(final VolleyError error) {
                /*
                if no response from server or some error occur
                 */

                dialog.dismiss();

                VolleyLog.e("Error", "Error: " + error.toString());


            }
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");

    }


    /**
     * Holds the child views of one inflated row so getView skips findViewById on recycled rows.
     * There is one instance per row view, stored in its tag.
     */
    class ViewHolder {
        /*
        ViewHolder. All the views in R.layout.proudctrow
         */
        TextView ProductName;
        TextView description;
        TextView Gram;
        TextView Price;
        ImageView imageViewRemove;

        RelativeLayout rlImage;
        TextView textImageQuantity;
        TextView textQuantity;
        ImageView imageViewAdd;
        ImageView imageView2;

        TextView textViewOutOFStock;

        LinearLayout llqtyLayout;


    }


}
