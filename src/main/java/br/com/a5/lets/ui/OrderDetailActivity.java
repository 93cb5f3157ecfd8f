/*
 * Shows one order's details. The order number comes from the "ORDER_NUMBER_ID" intent extra, and a
 * progress dialog stays up while a single network request fetches the order. The success callback
 * fills the item list through ProductListAdapter, the money fields, the four tracking steps and
 * the status texts, then wires the OK button and closes the dialog. The error callback logs the
 * failure, shows an alert and closes the dialog. Every view is looked up in onCreate before the
 * request, so the anonymous listener works on them as captured final locals.
 */
package br.com.a5.lets.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.OrderModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OrderDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Pedido");
		setContentView(R.layout.order_detail);
		Bundle extras = getIntent().getExtras();
		// Expects the starting intent to carry the order number under "ORDER_NUMBER_ID", as
		// OrdersActivity puts it; the same value becomes the title, the header text and the
		// request key.
		final String orderNumber = extras.getString("ORDER_NUMBER_ID");
		ActionBar actionBar = getSupportActionBar();
		
		
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            // The two leading spaces pad the title away from the icon set just above.
            actionBar.setTitle("  "+orderNumber);

        }
		
		this.setTitle(orderNumber);
		
		// The dialog stays up until one of the two callbacks below dismisses it, so both paths
		// must call dismissProgressDialog.
		showProgressDialog();
		final ListView listViewItens = (ListView)findViewById(R.id.listViewOrderItens);
		final TextView textViewOrderNumber = (TextView)findViewById(R.id.textViewOrderNumber);
		final TextView textViewOrderValue = (TextView)findViewById(R.id.textViewOrderValue);
		final TextView textViewOrderFreightValue = (TextView)findViewById(R.id.textViewOrderFreightValue);
		final TextView textViewOrderTotalValue = (TextView)findViewById(R.id.textViewOrderTotalValue);
		final TextView textViewOrderStepOne = (TextView)findViewById(R.id.textViewOrderStepOne);
		final TextView textViewOrderStepTwo = (TextView)findViewById(R.id.textViewOrderStepTwo);
		final TextView textViewOrderStepThree = (TextView)findViewById(R.id.textViewOrderStepThree);
		final TextView textViewOrderStepFour = (TextView)findViewById(R.id.textViewOrderStepFour);
		final TextView textViewOrderStatus = (TextView)findViewById(R.id.textViewOrderStatus);
		final TextView textViewOrderStatusDetailed = (TextView)findViewById(R.id.textViewOrderStatusDetailed);
		final TextView buttonOk = (TextView) findViewById(R.id.buttonOk);
	
		textViewOrderNumber.setText(orderNumber);
				
		// The listener runs later, after onCreate has returned; it only touches the final views
		// captured here and reaches the activity through OrderDetailActivity.this.
		VolleyRequestFacade.requestUserDetailOrder(orderNumber, new VolleyRequestFacade.VolleyResponseListener<OrderModel>() {

			@Override
			public void onResponse(OrderModel response) {

				
				// Brazilian currency format, so a subtotal of 1234.5 shows as R$ 1.234,50; the
				// same formatter serves subtotal, freight and total.
				NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
				
				ProductListAdapter adapter = new ProductListAdapter(Arrays.asList(response.orderLines));
				listViewItens.setAdapter(adapter);
				
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				
				textViewOrderValue.setText(format.format(response.subtotal));
				
				textViewOrderFreightValue.setText(format.format(response.freight));
				textViewOrderTotalValue.setText(format.format(response.total));
				
				
				// Each of the four tracking steps is filled only when its date string is non-null
				// and non-empty. A reached step shows its date and turns its circle black with
				// white text, while unreached steps keep the layout's default look. The four
				// checks are independent, so a later step can show even when an earlier one is
				// empty.
				if (response.dateTrack1!= null && !response.dateTrack1.isEmpty()) {
					
					String dateAsString = response.dateTrack1;
					// The circle view is looked up only inside this branch because it changes only
					// when the step has a date.
					final TextView textViewOrderStepOneImage = (TextView)findViewById(R.id.textViewOrderStepOneImage);
					textViewOrderStepOne.setText(dateAsString);
					textViewOrderStepOneImage.setBackgroundResource(R.drawable.circle_black_bg);
					textViewOrderStepOneImage.setTextColor(getResources().getColor(android.R.color.white));
					
					textViewOrderStepOne.setVisibility(View.VISIBLE);
				}
				if (response.dateTrack2 != null && !response.dateTrack2.isEmpty()) {
					String dateAsString = response.dateTrack2;
					final TextView textViewOrderStepTwoImage = (TextView)findViewById(R.id.textViewOrderStepTwoImage);
					textViewOrderStepTwo.setText(dateAsString);
					textViewOrderStepTwoImage.setBackgroundResource(R.drawable.circle_black_bg);
					textViewOrderStepTwoImage.setTextColor(getResources().getColor(android.R.color.white));
					
					textViewOrderStepTwo.setVisibility(View.VISIBLE);
				}
				
				if (response.dateTrack3 != null && !response.dateTrack3.isEmpty()) {
					String dateAsString = response.dateTrack3;
					final TextView textViewOrderStepThreeImage = (TextView)findViewById(R.id.textViewOrderStepThreeImage);
					textViewOrderStepThree.setText(dateAsString);
					textViewOrderStepThreeImage.setBackgroundResource(R.drawable.circle_black_bg);
					textViewOrderStepThreeImage.setTextColor(getResources().getColor(android.R.color.white));
					
					textViewOrderStepThree.setVisibility(View.VISIBLE);
				}
				
				if (response.dateTrack4 != null && !response.dateTrack4.isEmpty()) {
					String dateAsString = response.dateTrack4;
					final TextView textViewOrderStepFourImage = (TextView)findViewById(R.id.textViewOrderStepFourImage);
					textViewOrderStepFour.setText(dateAsString);
					textViewOrderStepFourImage.setBackgroundResource(R.drawable.circle_black_bg);
					textViewOrderStepFourImage.setTextColor(getResources().getColor(android.R.color.white));
					
					textViewOrderStepFour.setVisibility(View.VISIBLE);
				}
									
				textViewOrderStatus.setText(response.status);
				textViewOrderStatusDetailed.setText(response.statusOrderDetailPlus);
				
				// The OK button gets its finish listener only after a successful load; the error
				// path sets none here.
				buttonOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OrderDetailActivity.this.finish();
					}
				});
				
				// Resizes the list with a helper from PaymentResumeFragment, after the adapter is
				// attached, so the loaded rows are in place when it runs.
				PaymentResumeFragment.setListViewHeightBasedOnChildren(listViewItens);
				OrderDetailActivity.this.dismissProgressDialog();
				
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Logs the Volley error message with its stack trace under the "Uselets" tag
				// before telling the user the order could not be loaded.
				Log.d("Uselets", error.getMessage(), error);
				ComponentCreator.createAlertDialog(OrderDetailActivity.this, "Ooops.. Aconteceu algum problema ao recuperar a pedido.");
				OrderDetailActivity.this.dismissProgressDialog();
			}

		});
	}
	
	/**
	 * Adapts the order's line items to rows of the product_resume layout; a null list counts as
	 * empty.
	 */
	private class ProductListAdapter extends  BaseAdapter {

		private List<OrderModel.SkuOrderModel> items;
		
		public ProductListAdapter(List<OrderModel.SkuOrderModel> items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// Returning 0 for a null list means the ListView never calls getView, which indexes
			// items without a null check.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return  items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final OrderModel.SkuOrderModel item =  items.get(position);
						 
			View row = convertView;
		           
		            // Reuses the recycled row when the ListView passes one and inflates a new one
		            // only when none is given, so every field below must be set again for the
		            // current item.
		            if (row == null) {
		                LayoutInflater inflater = LayoutInflater.from(OrderDetailActivity.this);
		                row = inflater.inflate(R.layout.product_resume, null);
		            } 
		            
		            TextView textViewProductDescription = (TextView)row.findViewById(R.id.textViewProductDescription);
		            TextView textViewProductSize = (TextView)row.findViewById(R.id.textViewProductSize);
		            TextView textViewProductQtd = (TextView)row.findViewById(R.id.textViewProductQtd);
		            TextView textViewProductValue = (TextView)row.findViewById(R.id.textViewProductValue);

		            NetworkImageView imageViewProductColor = (NetworkImageView)row.findViewById(R.id.imageViewProductColor);
		            
		            // Loads the color swatch asynchronously through the shared Volley image
		            // loader; a recycled row gets the new item's URL in place of the old one.
		            imageViewProductColor.setImageUrl(item.iconColor, VolleyRequestFacade.getImageLoader());
		            
		            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		            
		            textViewProductValue.setText(format.format(item.itemPriceTotal));
		            // Concatenating with an empty string turns the quantity into text, so setText
		            // receives a String rather than a number.
		            textViewProductQtd.setText(item.itemQuantity+"");
		            textViewProductSize.setText(item.itemSize);
		            textViewProductDescription.setText(item.itemName);
			
			return row;
		}
		
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.orders_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item finishes the screen; every item is then passed on to the base
        // implementation.
        if (item.getItemId() == R.id.action_close_orders_menu) {
        	OrderDetailActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
	
}
