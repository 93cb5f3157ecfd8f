/*
 * Opens a web view with JavaScript enabled on the PayPal sign-in page for Brazil and sets the
 * action bar icon and title. The close menu item ends the activity.
 */
package br.com.a5.lets.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;

public class PayPalActivity  extends BaseActivity {

	private static final String CONFIG_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

	private static final String CONFIG_MERCHANT_NAME = "UseletsMobile";
	
	private static final String TAG = "paymentExample";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SessionManager.getInstance().getCart();
		SessionManager.getInstance().getUser();
		
		setContentView(R.layout.paypal);
		
		WebView webview = (WebView)this.findViewById(R.id.webview_paypal);
		
		WebSettings webSettings = webview.getSettings();
		// JavaScript is turned on before the page is loaded so the sign-in page's scripts can run.
		webSettings.setJavaScriptEnabled(true);
		
		webview.loadUrl("https://www.paypal.com/signin/?country.x=BR&locate.x=pt_BR");
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("  PayPal");
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.paypal_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item finishes the activity; every item is still passed to the base class.
        if (item.getItemId() == R.id.action_close_paypal) {
        	PayPalActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
	
}
