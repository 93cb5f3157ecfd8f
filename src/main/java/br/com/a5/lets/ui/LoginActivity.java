/*
 * Signs a user in, either with an email or CPF plus password or through a Facebook login, then
 * loads the user and their addresses into SessionManager. Both paths run the same chain: a login
 * request returns a token, which is stored first; a user request follows and stores the user; an
 * address request then attaches its array to that stored user. After the last step the screen
 * finishes and, if the launching intent asked for it, opens the cart. Buttons start the
 * forgot-password and registration screens. onActivityResult shows the forgot-password message and
 * forwards results to the Facebook callback manager.
 */
package br.com.a5.lets.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.AddressModel;
import br.com.a5.lets.model.TokenModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.FieldValidator;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Activity used to authenticate the user with the app's webservices.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Identifies the forgot-password screen's result in onActivityResult.
	 */
	private static final int FORGOT_PASSWORD_REQUEST_CODE = 10009;

	/**
	 * Only the email read permission is requested from Facebook.
	 */
	private static final List<String> FACEBOOK_PERMISSIONS_DEFAULT_LOGIN = Arrays.asList("email");

	private static final int REGISTER_REQUEST_CODE = 10007;

	/**
	 * Created on each Facebook button press and null until the first one; onActivityResult
	 * forwards results only when it is set.
	 */
	CallbackManager callbackManager;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Login");
		// Initialized here, before the Facebook button handler makes any LoginManager call.
		FacebookSdk.sdkInitialize(this);

		setContentView(R.layout.login);
		// Defaults to false when the intent has no extras; it is copied into a final local so the
		// nested callbacks can read it.
		Boolean redirectToCartExtra = false;
		if(getIntent().getExtras() != null) {
			redirectToCartExtra = getIntent().getExtras().getBoolean("REDIRECT_TO_CART", false);
		}
		final Boolean redirectToCart = redirectToCartExtra;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.uselets_new);
			actionBar.setDisplayShowHomeEnabled(true);
			final String title = getResources().getString(R.string.login_label);
			actionBar.setTitle("  " + title);

		}

		final EditText email = (EditText) findViewById(R.id.login_email);
		final EditText password = (EditText) findViewById(R.id.login_password);

		final View forgotPasswordButton = findViewById(R.id.login_forgot_password_button);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivityForResult(intent, FORGOT_PASSWORD_REQUEST_CODE);
			}
		});

		final View signInButton = findViewById(R.id.login_sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final String emailStr = email.getText().toString();
				final String passwordStr = password.getText().toString();
				// The identifier is accepted if it is a valid email or a valid CPF; the email
				// alert appears only when both checks fail, and the password is checked after
				// that.
				if (!FieldValidator.validateEmail(emailStr) && !FieldValidator.validateCpf(emailStr)) {
					ComponentCreator.createAlertDialog(LoginActivity.this, getString(R.string.invalid_email_message));
				} else if(!FieldValidator.validatePassword(passwordStr)) {
					ComponentCreator.createAlertDialog(LoginActivity.this, getString(R.string.invalid_password_message));
				} else {
					showProgressDialog();
					VolleyRequestFacade.loginUser(emailStr, passwordStr, new VolleyRequestFacade.VolleyResponseListener<TokenModel>() {
						@Override
						public void onResponse(final TokenModel response) {
							// A reply with a false status is a refusal shown as an alert, while
							// network failures arrive in onErrorResponse instead.
							if (response.status) {
								// The token is stored before the user request is sent.
								SessionManager.getInstance().setUserToken(response.token);
								VolleyRequestFacade.requestUser(new VolleyRequestFacade.VolleyResponseListener<UserModel>() {
									@Override
									public void onResponse(final UserModel response) {
										SessionManager.getInstance().setUser(response);
										// This request starts only after the user has been stored,
										// because its result is merged into that stored user.
										VolleyRequestFacade.requestUserAddress(new VolleyRequestFacade.VolleyResponseListener<AddressModel[]>(){
                                            @Override
                                            public void onResponse(final AddressModel[] response) {
                                                // The stored user is read back, given the address
                                                // array as a list and stored again. Arrays.asList
                                                // gives a fixed-size list, so adding to it later
                                                // throws UnsupportedOperationException.
                                                UserModel user = SessionManager.getInstance().getUser();
                                                user.addresses = Arrays.asList(response);
                                                SessionManager.getInstance().setUser(user);
                                                // finish only schedules this screen's destruction,
                                                // so the cart can still be started right after it.
                                                finish();
                                                if (redirectToCart) {
                                                    redirectToUserCart();
                                                }
                                            }

                                            @Override
                                            public void onErrorResponse(final VolleyError error) {
                                                dismissProgressDialog();
                                                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        // Called as soon as the address request has been sent,
                                        // without waiting for its reply.
                                        registerForGCM();
									}

									@Override
									public void onErrorResponse(final VolleyError error) {
										dismissProgressDialog();
										Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
									}
								});
							} else {
								dismissProgressDialog();
								ComponentCreator.createAlertDialog(LoginActivity.this, response.message);
							}
						}

						@Override
						public void onErrorResponse(final VolleyError error) {
							dismissProgressDialog();
							Log.d("Uselets", error.getMessage(), error);
							ComponentCreator.createAlertDialog(LoginActivity.this,
									"Ooops.. Aconteceu algum problema ao fazer login.");
						}
					});
				}
			}
		});

		final View connectFacebookButton = findViewById(R.id.login_connect_facebook_button);
		connectFacebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				showProgressDialog();
				// A fresh CallbackManager is registered with LoginManager on each press; the
				// Facebook result comes back through onActivityResult, which hands it to this
				// manager and so to the callback below.
				callbackManager = CallbackManager.Factory.create();
				LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,FACEBOOK_PERMISSIONS_DEFAULT_LOGIN);
				LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						showProgressDialog();
						// The Facebook access token string is exchanged with the server for the
						// app's own token, after which the same user-then-address chain as the
						// password login runs.
						VolleyRequestFacade.loginUserFacebook(loginResult.getAccessToken().getToken(), new VolleyRequestFacade.VolleyResponseListener<TokenModel>() {
							@Override
							public void onResponse(final TokenModel response) {
								showProgressDialog();
								if (response.status) {
									SessionManager.getInstance().setUserToken(response.token);
									VolleyRequestFacade.requestUser(new VolleyRequestFacade.VolleyResponseListener<UserModel>() {
										@Override
										public void onResponse(final UserModel response) {
											showProgressDialog();
											SessionManager.getInstance().setUser(response);
											VolleyRequestFacade.requestUserAddress(new VolleyRequestFacade.VolleyResponseListener<AddressModel[]>(){
												@Override
												public void onResponse(final AddressModel[] response) {
													showProgressDialog();
													UserModel user = SessionManager.getInstance().getUser();
													user.addresses = Arrays.asList(response);
													SessionManager.getInstance().setUser(user);
													finish();
													if (redirectToCart) {
														redirectToUserCart();
													}
													dismissProgressDialog();
												}

												@Override
												public void onErrorResponse(final VolleyError error) {
													dismissProgressDialog();
													Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
												}
											});
											registerForGCM();
										}

										@Override
										public void onErrorResponse(final VolleyError error) {
											dismissProgressDialog();
											Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
										}
									});
								} else {
									dismissProgressDialog();
									ComponentCreator.createAlertDialog(LoginActivity.this, response.message);
								}
							}

							@Override
							public void onErrorResponse(final VolleyError error) {
								dismissProgressDialog();
								Log.d("Uselets", error.getMessage(), error);
								ComponentCreator.createAlertDialog(LoginActivity.this,
										"Ooops.. Aconteceu algum problema ao fazer login com o Facebook.");
							}
						});
					}

					@Override
					public void onCancel() {
						// A cancelled or failed Facebook login only closes the dialog; no message
						// is shown.
						dismissProgressDialog();
					}

					@Override
					public void onError(FacebookException exception) {
						dismissProgressDialog();
					}
				});
			}
		});

		final View signUpButton = findViewById(R.id.login_sign_up_button);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent, REGISTER_REQUEST_CODE);
				// The login screen closes as soon as the registration screen starts.
				finish();
			}
		});
	}

    private void redirectToUserCart() {
        // Called from the address callback after finish, so the cart opens in place of the login
        // screen.
        final Intent intent = new Intent(this, UserCartActivity.class);
        startActivity(intent);
    }

    @Override
	public boolean onSupportNavigateUp(){
		finish();
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every menu item closes the screen, whichever was picked.
		finish();
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The forgot-password screen returns the server's answer, which is shown here.
		if (requestCode == FORGOT_PASSWORD_REQUEST_CODE && resultCode == RESULT_OK) {
			// The forgot-password screen always attaches an intent when it returns RESULT_OK, so
			// data is non-null here.
			ComponentCreator.createAlertDialog(this, data.getStringExtra("MESSAGE_KEY"));
		}
		// Every result is passed on, whatever its request code, once a Facebook login has been
		// started in this activity instance.
		if(callbackManager !=null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
