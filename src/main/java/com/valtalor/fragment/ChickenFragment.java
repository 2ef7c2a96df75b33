/*
 * Shows the products of one category in a list, taking the category id from the fragment
 * arguments. Creating the view starts a products_by_category request behind a blocking progress
 * dialog. If the session is logged in, it also starts a get_cart_items request that stores the
 * cart count and cart ids in the session. Both requests go through the shared AppController queue.
 * The products reply replaces the list contents and toggles an empty-state message.
 */
package com.valtalor.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valtalor.ProductAdapter;
import com.valtalor.R;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;
import com.valtalor.model.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChickenFragment extends Fragment
{
	private ListView listView;
	private ProgressDialog dialog;
	private SessionManager sessionManager;
	/**
	 * Shared with the adapter; it is cleared and refilled on each products reply.
	 */
	private final ArrayList<Product> ProductArrayList = new ArrayList<>();
	private String category_id;
	private TextView noProductFound;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle b = this.getArguments();
		// The fragment must be created with arguments holding "category_id", because
		// getArguments() is dereferenced directly.
		category_id = b.getString("category_id");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_one, container, false);
		noProductFound = (TextView) v.findViewById(R.id.noProductFound);
		sessionManager = new SessionManager(getActivity());
		// Attaches an adapter over the still-empty list so the ListView exists before the reply
		// arrives.
		ProductAdapter adapter=new ProductAdapter(getActivity(),ProductArrayList);
		listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// getProducts must run first, because cartItem's error listener dismisses the dialog that
		// getProducts creates.
		getProducts();
		if(sessionManager.isLogin()) {
			cartItem();
		}
		return v;
	}
	private void cartItem()
	{
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("methodName", "get_cart_items");
			jsonObject.put("user_id", sessionManager.getUserId());
		} catch (JSONException e) {
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				"http://shop.example/api", jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							// Status 0 means an empty cart, so the stored count is reset to "0".
							if (status == 0) {
								sessionManager.saveCartCount("0");
							} else {
								JSONArray dataObject = response.getJSONArray("data");
								// Stores total_qty as a string and invalidates the options menu so
								// it is rebuilt with the new count.
								sessionManager.saveCartCount(response.getString("total_qty"));
								if (getActivity() != null)
									getActivity().invalidateOptionsMenu();

								// saveCartID is called once per item in reply order. The other
								// reads discard their values, but a missing key still throws and
								// ends the loop.
								for (int i = 0; i < dataObject.length(); i++) {
									String cart_id = dataObject.getJSONObject(i).getString("cart_id");
									sessionManager.saveCartID(cart_id);
									dataObject.getJSONObject(i).getString("product_id");
									dataObject.getJSONObject(i).getString("product_name");
									dataObject.getJSONObject(i).getString("image");
									dataObject.getJSONObject(i).getString("description");
									dataObject.getJSONObject(i).getString("quantity");
								}
							}

						} catch (JSONException e) {

						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Dismisses the dialog shown by getProducts.
				dialog.dismiss();
				VolleyLog.e("Error", "Error: " + error.toString());
			}
		});
		AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
	}

	private void getProducts()
	{
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Loading. Please wait.");
		// The dialog cannot be cancelled, so the user waits until one of the listeners dismisses
		// it.
		dialog.setCancelable(false);
		dialog.show();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("methodName", "products_by_category");
			jsonObject.put("category_id", category_id);
			jsonObject.put("user_id", sessionManager.getUserId());

		} catch (JSONException e) {
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				"http://shop.example/api", jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response)
					{
						dialog.dismiss();
						// The dialog is dismissed first; if the fragment is detached, nothing else
						// is touched.
						if (getActivity() == null)
							return;
						try {
							getActivity().invalidateOptionsMenu();
							ProductArrayList.clear();
							JSONArray dataObject = response.getJSONArray("data");
							for (int i = 0; i < dataObject.length(); i++)
							{
								String id = dataObject.getJSONObject(i).getString("id");
								String name = dataObject.getJSONObject(i).getString("name");
								String description = dataObject.getJSONObject(i).getString("description");
								String price = dataObject.getJSONObject(i).getString("price");
								String weight = dataObject.getJSONObject(i).getString("weight");
								String image = dataObject.getJSONObject(i).getString("image");
								String unit = dataObject.getJSONObject(i).getString("unit");
								// These values are discarded; the reads only require the keys to
								// be present.
								dataObject.getJSONObject(i).getInt("total_reviews");
								dataObject.getJSONObject(i).getInt("ratings");
								int cart_quantity = dataObject.getJSONObject(i).getInt("cart_quantity");
								String available_qty = dataObject.getJSONObject(i).getString("available_qty");

								// Constructor order is id, name, description, price, weight, unit,
								// image, cart quantity, available quantity.
								ProductArrayList.add(new Product(id, name, description, price, weight, unit, image, cart_quantity, available_qty));

							}

							// An empty "data" array shows the empty-state text; one or more items
							// hide it.
							if (ProductArrayList.size() == 0)
							{
								noProductFound.setVisibility(View.VISIBLE);
							}
							else
							{
								noProductFound.setVisibility(View.GONE);
							}

							// A fresh adapter is built over the refilled list on each successful
							// reply.
							ProductAdapter adapter = new ProductAdapter(getActivity(), ProductArrayList);
							listView.setAdapter(adapter);

						} catch (JSONException e) {
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error)
			{
				dialog.dismiss();
			}
		});
		AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
	}
}
