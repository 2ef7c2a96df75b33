/*
 * Shows the lines of one order, with the order number taken from the fragment arguments. The
 * fragment installs a toolbar whose back icon pops the fragment back stack, then posts an
 * order_details request behind a blocking dialog. The reply is parsed into OrderDetail records. A
 * nested read-only adapter renders those records with the product row layout, hiding the cart
 * controls and showing a quantity label.
 */
package com.valtalor.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.valtalor.MainActivity;
import com.valtalor.R;
import com.valtalor.SessionManger.SessionManager;
import com.valtalor.app.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends Fragment
{
	private ListView listView;
	private ProgressDialog dialog;
	private SessionManager sessionManager;
	/**
	 * Rebuilt from scratch on each order_details reply and shared with the adapter.
	 */
	private final ArrayList<OrderDetail> ProductArrayList = new ArrayList<>();
	private String order_no;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle b = this.getArguments();
		// The fragment must be created with arguments holding "order_no", because the bundle is
		// dereferenced directly.
		order_no = b.getString("order_no");
		sessionManager = new SessionManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.order_details_fragment, container, false);

		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		((MainActivity) getActivity()).setSupportActionBar(toolbar);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayUseLogoEnabled(true);
		// Replaces the drawer icon with a back arrow for this screen.
		toolbar.setNavigationIcon(R.drawable.ic_back);
		sessionManager = new SessionManager(getActivity());

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Returns to whatever fragment was shown before this one.
				getFragmentManager().popBackStack();
			}
		});

		sessionManager = new SessionManager(getActivity());
		listView = (ListView) v.findViewById(R.id.listView);

		getOrderDetails();
		return v;
	}

	/**
	 * Posts order_details for the session user and order number, then fills the list from the
	 * reply's "data" array.
	 */
	private void getOrderDetails() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Loading. Please wait.");
		dialog.setCancelable(false);
		dialog.show();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("methodName", "order_details");
			jsonObject.put("user_id", sessionManager.getUserId());
			jsonObject.put("order_no", order_no);
		} catch (JSONException e) {
		}

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				"http://shop.example/api", jsonObject,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						try
						{
							JSONArray dataObject = response.getJSONArray("data");
							// Cleared only after "data" was read, so a reply without it keeps the
							// previous contents.
							ProductArrayList.clear();

							for (int i = 0; i < dataObject.length(); i++)
							{
								String name = dataObject.getJSONObject(i).getString("name");
								String description = dataObject.getJSONObject(i).getString("description");
								String price = dataObject.getJSONObject(i).getString("price");
								String weight = dataObject.getJSONObject(i).getString("weight");
								String unit = dataObject.getJSONObject(i).getString("unit");
								// "qty" is optional; an empty string makes the adapter leave the
								// quantity label blank.
								String qty = "";
								if(dataObject.getJSONObject(i).has("qty"))
									qty = dataObject.getJSONObject(i).getString("qty");
								String image = dataObject.getJSONObject(i).getString("image");

								ProductArrayList.add(new OrderDetail(name, description, price, weight, unit, image,qty));
							}

							// A new adapter is set each time, which makes the ListView redraw from
							// the refilled list.
							OrderProductAdapter adapter = new OrderProductAdapter(getActivity(), ProductArrayList);
							listView.setAdapter(adapter);
						}
						catch (JSONException e) {
						}
						// Runs after parsing whether it succeeded or not, so the dialog never
						// stays up on a good reply.
						dialog.dismiss();
					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				dialog.dismiss();
				VolleyLog.e("Error", "Error: " + error.toString());
			}
		});
		AppController.getInstance().addToRequestQueue(jsonObjReq, "LoginActivity");
	}

	/**
	 * Immutable holder for one order line; every field is stored as the string the server sent.
	 */
	class OrderDetail
	{
		final String name;
		final String description;
		final String price;
		final String weight;
		final String unit;
		final String image;
		final String qty;

		public OrderDetail(String name, String description, String price, String weight, String unit, String image, String qty)
		{
			this.name = name;
			this.description = description;
			this.price = price;
			this.weight = weight;
			this.unit = unit;
			this.image = image;
			this.qty=qty;
		}

		public String getQty() {
			return qty;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getPrice() {
			return price;
		}

		public String getWeight() {
			return weight;
		}

		public String getUnit() {
			return unit;
		}

		public String getImage() {
			return image;
		}

	}

	/**
	 * Renders OrderDetail items using the product row layout. The add, remove and image-quantity
	 * widgets are hidden, so rows are read-only.
	 */
	public class OrderProductAdapter extends BaseAdapter
	{

		final Activity context;
		final ArrayList<OrderDetail> ProductArrayList;


		public OrderProductAdapter(Activity context, ArrayList<OrderDetail> ProductArrayList) {
			this.context = context;
			this.ProductArrayList = ProductArrayList;
		}

		@Override
		public int getCount() {
			return ProductArrayList.size();
		}

		@Override
		public OrderDetail getItem(int position) {
			return ProductArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, since items carry no id of their own.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			// Reuses recycled rows: views are looked up once, stored in the tag, and read back for
			// later positions.
			final ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = context.getLayoutInflater().inflate(R.layout.proudctrow, parent, false);
				holder.ProductName = (TextView) view.findViewById(R.id.ProductName);
				holder.description = (TextView) view.findViewById(R.id.description);
				holder.Gram = (TextView) view.findViewById(R.id.Gram);
				holder.Price = (TextView) view.findViewById(R.id.Price);
				holder.imageView2 = (ImageView) view.findViewById(R.id.imageView2);
				holder.textImageQuantity = (TextView) view.findViewById(R.id.textImageQuantity);
				holder.textQuantity = (TextView) view.findViewById(R.id.textQuantity);
				holder.rlImage = (RelativeLayout) view.findViewById(R.id.rlImage);
				holder.imageViewAdd = (ImageView) view.findViewById(R.id.imageViewAdd);
				holder.imageViewRemove = (ImageView) view.findViewById(R.id.imageViewRemove);
				holder.llqtyLayout = (LinearLayout) view.findViewById(R.id.llqtyLayout);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			holder.ProductName.setText(ProductArrayList.get(position).getName());
			holder.description.setText(ProductArrayList.get(position).getDescription());
			// Every widget is set explicitly on each call, because a recycled row may carry state
			// from another item.
			holder.llqtyLayout.setVisibility(View.VISIBLE);

			// Weight "500" with unit "g" gives " 500 g approx"; an empty weight blanks the label.
			if (!ProductArrayList.get(position).getWeight().equals("")) {
				holder.Gram.setText(" " + ProductArrayList.get(position).getWeight() + " " + ProductArrayList.get(position).getUnit()+" approx");
			} else {
				holder.Gram.setText("");
			}

			// Prefixes the price with a currency symbol; the price text itself is shown unchanged.
			holder.Price.setText(" \u20B9 " + ProductArrayList.get(position).getPrice());
			// The image field is a file name appended to the fixed product image folder.
			String imageUrl = "http://shop.example/adminassets/product_images/" + ProductArrayList.get(position).getImage();

			// Shows ic_none while loading and on failure; fit() scales the picture to the
			// ImageView's measured size.
			Picasso.with(context).load(imageUrl)
					.error(R.drawable.ic_none)
					.placeholder(R.drawable.ic_none)
					.fit()
					.into(holder.imageView2);

			holder.imageViewAdd.setVisibility(View.GONE);
			holder.imageViewRemove.setVisibility(View.GONE);
			holder.rlImage.setVisibility(View.GONE);
			holder.textQuantity.setVisibility(View.VISIBLE);

			// Quantity "3" shows "Qty : 3"; the optional default "" shows nothing.
			if (!ProductArrayList.get(position).getQty().equals(""))
			{
				holder.textQuantity.setText("Qty : " + ProductArrayList.get(position).getQty());
			} else {
				holder.textQuantity.setText("");
			}
			holder.imageViewAdd.setVisibility(View.GONE);
			holder.imageViewRemove.setVisibility(View.GONE);
			return view;
		}

		/**
		 * Caches the row's views so getView skips findViewById on recycled rows.
		 */
		class ViewHolder
		{
			TextView ProductName, description, Gram, Price, textImageQuantity,textQuantity;
			ImageView imageView2, imageViewAdd, imageViewRemove;
			RelativeLayout rlImage;
			LinearLayout llqtyLayout;
		}
	}
}
