package br.com.a5.lets.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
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
import br.com.a5.lets.model.CouponModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CouponActivity extends BaseActivity {

	private ListView listViewCoupons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Cupom - Lista");
		this.setContentView(R.layout.coupons);
		
    	ActionBar actionBar = this.getSupportActionBar();
		
		if(actionBar != null){
			actionBar.setIcon(R.drawable.uselets_new);
			actionBar.setDisplayShowHomeEnabled(true);
			String title = this.getResources().getString(R.string.coupon_title);
			actionBar.setTitle("  " + title);
		}

		this.showProgressDialog();
		this.listViewCoupons = (ListView)this.findViewById(R.id.listViewForCoupons);
		// The list is built only inside the response callback, so the list view stays without an
		// adapter until the server answers, and stays that way after an error.
		VolleyRequestFacade.requestUserCoupons(new VolleyRequestFacade.VolleyResponseListener<CouponModel[]>() {
			
			@Override
			public void onResponse(CouponModel[] response) {
				// The adapter wraps a list view of the response array, so there is one row per
				// coupon in server order.
				CouponAdapter adapter = new CouponAdapter(Arrays.asList(response));
				
				CouponActivity.this.listViewCoupons.setAdapter(adapter);
				CouponActivity.this.listViewCoupons.setOnItemClickListener(new CopyCouponListener());
				
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				
				// The dialog is dismissed only after the adapter is set, so it covers the whole
				// fetch-and-fill.
				CouponActivity.this.dismissProgressDialog();
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				CouponActivity.this.dismissProgressDialog();
				Log.d("Uselets", error.getMessage(), error);
				ComponentCreator.createAlertDialog(CouponActivity.this, "Ooops.. Aconteceu algum problema ao recuperar os cupons.");
			}
		});

	}
	
	
	private class CopyCouponListener implements AdapterView.OnItemClickListener{
		
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// The tapped item is read through the adapter, which returns the CouponModel at that
			// position.
			final CouponModel coupon = (CouponModel)adapter.getItemAtPosition(position);
			
			// The clipboard service object differs by API level: android.content.ClipboardManager
			// from Honeycomb on, and the older android.text version before it. The SuppressLint
			// covers the newer class used inside this guard.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				 ClipboardManager cm = 
	                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	                    ClipData clip = ClipData
	                            .newPlainText(coupon.couponCode, coupon.couponCode);
	                    cm.setPrimaryClip(clip);
			}else{
				android.text.ClipboardManager cm = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(coupon.couponCode);
			}
			
			
			Toast.makeText(CouponActivity.this, "Cupom copiado para o clipboard", Toast.LENGTH_SHORT).show();
			
		}
	}
	
	private class CouponAdapter extends BaseAdapter{
		
		private List<CouponModel> coupons;
		
		public CouponAdapter(List<CouponModel> coupons) {
			this.coupons = coupons;
		}
		
		@Override
		public int getCount() {
			return this.coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return this.coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CouponModel coupon = this.coupons.get(position);
			
			// A recycled row is reused, and only a missing one is inflated.
			if(convertView == null){
				convertView = LayoutInflater.from(CouponActivity.this).inflate(R.layout.coupon_resume, null);
			}
			
			TextView textViewCoupon = (TextView)convertView.findViewById(R.id.textViewCoupon);
			TextView textViewCouponValid = (TextView)convertView.findViewById(R.id.textViewCouponValidDate);
			TextView textViewCouponCreate = (TextView)convertView.findViewById(R.id.textViewCouponCreateDate);
			// Dates are shown day/month/year in the Brazilian Portuguese locale. A new formatter
			// is made for each row.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
			textViewCoupon.setText(coupon.couponCode);
			textViewCouponValid.setText(format.format(coupon.endDate));
			textViewCouponCreate.setText(format.format(coupon.initialDate));
			return convertView;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.coupon, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		// The cancel menu item closes the screen. Any other item is passed to the base class.
		if (item.getItemId() == R.id.coupon_cancel) {
			this.finish();
		} else {
			success = super.onOptionsItemSelected(item);
		}
		
		return success;
	}
}
