/*
 * Runs the splash screen: shows the start layout, asks for storage and account permissions in one
 * batch on Android 6.0 and later, and makes sure a session token exists before loading startup
 * data. Without a stored token it requests one with the session's key and IP address, stores it,
 * then continues; with a token it continues at once. requestTopMenuItems calls registerForGCM and
 * getCategories, fetches the top menu (prefixed with a Home entry), then the cart, and opens
 * FeaturedCategoriesActivity, passing this intent's extras, before finishing. Denying any
 * permission closes the splash.
 */
package br.com.a5.lets.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.TokenModel;
import br.com.a5.lets.model.TopMenuItemModel;
import br.com.a5.lets.net.VolleyRequestFacade;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity de splash screen.
 */
public class StartActivity extends BaseActivity {
    /**
     * Label of the entry put first in the top menu, ahead of the server's items, with an empty
     * second value.
     */
    private static final String TOP_MENU_ITEM_HOME = "Home";

    /**
     * The request code of the one permission request below, so its result lands in the single case
     * of onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A bundle is created when none is given so the NOT_CHANGE_THEME flag always reaches
        // super.onCreate; on a fresh start savedInstanceState is null.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("NOT_CHANGE_THEME", true);

        super.onCreate(savedInstanceState);
        // content_frame comes from the layout set up by super.onCreate, so this lookup must follow
        // it.
        FrameLayout layoutPrincipal = (FrameLayout) findViewById(R.id.content_frame);
        layoutPrincipal.addView(LayoutInflater.from(this).inflate(R.layout.start, null));
        
        // Runtime permissions exist only above API 22, that is on API 23 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // A request made while another is pending is cancelled, so all go in one request.
            List<String> missingPermissions = new ArrayList<>();
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            
            permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            
            permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.GET_ACCOUNTS)) {
                    missingPermissions.add(Manifest.permission.GET_ACCOUNTS);
                } else {
                    missingPermissions.add(Manifest.permission.GET_ACCOUNTS);
                }
            }
            // Nothing is asked when all three are already granted, and then
            // onRequestPermissionsResult is not called.
            if (!missingPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
            }
        }

        final String token = SessionManager.getInstance().getToken();

        // tokenKey and ipAddress are captured before the call, so the token is stored with the
        // values it was requested with.
        if (token == null) {
            final String tokenKey = SessionManager.getInstance().getTokenKey();
            final String ipAddress = SessionManager.getInstance().getIpAddress();
            // requisita token 
            VolleyRequestFacade.requestToken(SessionManager.getInstance().getTokenKey(), ipAddress,
                    new VolleyRequestFacade.VolleyResponseListener<TokenModel>() {
                        @Override
                        public void onResponse(TokenModel token) {
                            // Loading continues only after the new token is saved in the session.
                            SessionManager.getInstance().setToken(tokenKey, ipAddress, token.token);
                            requestTopMenuItems();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the splash stays with a toast and nothing is retried.
                            Toast.makeText(StartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            // requesita itens do menu superior 
            requestTopMenuItems();
        }
    }

    /**
     * Rota itens do menu superior.
     */
    private void requestTopMenuItems() {
        registerForGCM();
        getCategories(null, false);
        VolleyRequestFacade.requestTopMenuItems(new VolleyRequestFacade.VolleyResponseListener<TopMenuItemModel[]>() {
            @Override
            public void onResponse(TopMenuItemModel[] topMenuItemModels) {
                // The Home entry takes index 0 and the server's items shift by one; for 3 server
                // items the stored array has 4.
                TopMenuItemModel[] topMenuItems = new TopMenuItemModel[topMenuItemModels.length + 1];
                topMenuItems[0] = new TopMenuItemModel(TOP_MENU_ITEM_HOME, "");
                System.arraycopy(topMenuItemModels, 0, topMenuItems, 1, topMenuItemModels.length);
                SessionManager.getInstance().setTopMenuItems(topMenuItems);

                //Rota CART
                VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                    @Override
                    public void onResponse(CartModel response) {
                        SessionManager.getInstance().setCart(response);
                        Intent intent = new Intent(StartActivity.this, FeaturedCategoriesActivity.class);
                        // Extras from the launching intent are forwarded, so the next screen
                        // receives them.
                        if(getIntent() != null && getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        // finish removes the splash so Back does not return to it.
                        finish();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(StartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }

                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(StartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back to a stopped splash runs the whole chain again, down to opening
		// FeaturedCategoriesActivity.
		requestTopMenuItems();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	
    	checkPlayServices();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        // The single request holds every missing permission. A denial of any of them or a
	        // cancelled request (empty results) closes the splash.
	        case PERMISSIONS_REQUEST_CODE: {
	            // If request is cancelled, the result arrays are empty.
	            boolean granted = grantResults.length > 0;
	            // granted starts true only when there is at least one result and turns false at
	            // the first denied one; for results granted, denied, granted it ends false and
	            // finish is called.
	            for (int result : grantResults) {
	                granted &= result == PackageManager.PERMISSION_GRANTED;
	            }
	            if (granted) {
	
	            }  else {
	            	finish();
	            }
	
	            return;
	        }
	    }
	}
}
