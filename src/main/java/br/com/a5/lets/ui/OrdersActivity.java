/*
 * Lists the signed-in user's orders with paging. onCreate requests page "1" and fills an
 * OrderAdapter, and the adapter requests further pages itself as the user scrolls near the end,
 * appending them to the same list. Tapping a row opens OrderDetailActivity with that order's id.
 */
package br.com.a5.lets.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.OrderModel;
import br.com.a5.lets.net.VolleyRequestFacade;

import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Exibe a lista de pedidos do proprietario logado.
 */
public class OrdersActivity  extends BaseActivity {

	/**
	 * Set once in onCreate, then used by the request callbacks and the click listener.
	 */
	private ListView listOfOrders;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Pedidos - Lista");
		setContentView(R.layout.orders);
		
		//choose to show on the top header
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            String name = getResources().getString(R.string.my_orders_label);
            actionBar.setTitle("  "+name);
        }
        
        showProgressDialog();
        
		listOfOrders = (ListView)this.findViewById(R.id.listViewForOrders);
		
		// First page; the adapter's nextPage counter starts at 2 to continue from here.
		VolleyRequestFacade.requestUserOrders("1", new VolleyRequestFacade.VolleyResponseListener<OrderModel>() {

			@Override
			public void onResponse(OrderModel response) {
				dismissProgressDialog();
				// A null response, or one without orders, leaves the list with no adapter, so
				// nothing is shown.
				if (response != null && response.orders != null) {
					OrderAdapter adapter = new OrderAdapter(response.orders);
					listOfOrders.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				// Shows the raw Volley error message to the user as a toast.
				Toast.makeText(OrdersActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}

		});
		
		listOfOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // The list holds OrderModel items, so the clicked item is cast back to read the
            // orderId passed to the detail screen as "ORDER_NUMBER_ID".
            OrderModel order = (OrderModel)a.getItemAtPosition(position);
            Intent intent = new Intent(OrdersActivity.this, OrderDetailActivity.class);
            intent.putExtra("ORDER_NUMBER_ID", order.orderId);
    		startActivity(intent);
             	
            }
          });
	}
	
	/**
	 * Backs the order list and loads further pages on demand; its three fields keep the paging
	 * state between getView calls.
	 */
	private class OrderAdapter  extends BaseAdapter {

		/**
		 * Page to ask for next; it increments after every response that arrives, whether or not it
		 * carried orders.
		 */
		private Integer nextPage  = 2;
		
		/**
		 * Set while a page request is outstanding, so repeated getView calls near the end do not
		 * send duplicate requests.
		 */
		private Boolean isRequestInProgress  = false;
		
		/**
		 * Cleared on an error or an empty page, which stops all further page requests for this
		 * adapter.
		 */
		private Boolean hasMore  = true;
		
		public OrderAdapter(List<OrderModel> lista) {
			this.lista = lista;
		}
		
		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Object getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private List<OrderModel> lista;

		/**
		 * Fills one order row and, as a side effect, starts loading the next page when the row is
		 * among the last five. With 20 orders, size minus 6 is 14, so positions 15 to 19 trigger
		 * it. With fewer than six orders the threshold is negative, and the first row already
		 * triggers a request.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			//Verifica se chegou nas ultimas 5 posicoes
			if (position > lista.size() - 6 && hasMore && !isRequestInProgress) {
				OrdersActivity.this.showProgressDialog();
				isRequestInProgress = true;
				VolleyRequestFacade.requestUserOrders(nextPage.toString(), new VolleyRequestFacade.VolleyResponseListener<OrderModel>() {

					public void onErrorResponse(VolleyError error) {
						OrdersActivity.this.dismissProgressDialog();
						hasMore = false;
						isRequestInProgress = false;
					}

					public void onResponse(OrderModel response) {
						
						if (response != null && response.orders != null && response.orders.size() > 0) {
							// Appends to the same list the adapter reads from, then notifies so
							// the ListView picks up the new count.
							lista.addAll(response.orders);
							OrderAdapter.this.notifyDataSetChanged();
							OrderAdapter.this.notifyDataSetInvalidated();
							isRequestInProgress = false;
						} 
						
						// A null or empty page marks the end of the order history.
						if (response == null || response.orders == null || response.orders.size() <= 0) {
							hasMore = false;
							isRequestInProgress = false;
						} 
					
						OrdersActivity.this.dismissProgressDialog();
						nextPage++;
					}
				});
			}
		
			OrderModel order = (OrderModel)getItem(position);
			 
			View row = convertView;
		           
		            // Reuses the recycled row when one is given, so every text field below is set
		            // again for the current order.
		            if (row == null) {
		                LayoutInflater inflater = LayoutInflater.from(OrdersActivity.this);
		                row = inflater.inflate(R.layout.order_resume, null);
		            } 
		            
		            TextView textViewOrderValue = (TextView)row.findViewById(R.id.textViewOrderValue);
		            TextView textViewOrderDate = (TextView)row.findViewById(R.id.textViewOrderDate);
		            TextView textViewOrderStatus = (TextView)row.findViewById(R.id.textViewOrderStatus);
		            TextView textViewOrderNumber = (TextView)row.findViewById(R.id.textViewOrderNumber);
		            
		           
		            
		            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		            
		            textViewOrderValue.setText(format.format(order.total));
		            textViewOrderDate.setText(order.date);
		            textViewOrderStatus.setText(order.status);
		            textViewOrderNumber.setText(order.orderId);
		            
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
		// Any menu item finishes this screen, not only the close item, before the base class
		// handles it.
		OrdersActivity.this.finish();
        return super.onOptionsItemSelected(item);
    }

	

}
