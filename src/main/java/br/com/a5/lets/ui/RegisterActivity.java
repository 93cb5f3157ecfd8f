/*
 * Registers a new customer in one of two ways. The form path checks email, password and
 * confirmation locally, then calls addUser with the email and password. The Facebook path logs in
 * with the Facebook SDK, then calls addUser with the access token. Both paths share the listener
 * from createSignUpListener. On success it stores the token, loads the user and then the addresses
 * into the session, and starts GCM registration. callbackManager is replaced on each Facebook
 * press and receives the login result through onActivityResult.
 */
package br.com.a5.lets.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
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
 * Signs a new customer up, with e-mail and password or with Facebook, then signs the new user in
 * the way LoginActivity does. LoginActivity has already finished, so nothing is returned to it.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Only the email read permission is requested from Facebook.
     */
    private static final List<String> FACEBOOK_PERMISSIONS_DEFAULT_LOGIN = Arrays.asList("email");

    /**
     * This is null until the Facebook button is first pressed, and onActivityResult checks for
     * that.
     */
    CallbackManager callbackManager;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.analyticsDataSyncer("Android - Cadastro");
        // The SDK is initialised before the Facebook button's handler can call LoginManager.
        FacebookSdk.sdkInitialize(this);

        // The register layout is added into BaseActivity's content_frame. This must happen before
        // the findViewById calls below, which look up views from that layout.
        FrameLayout layoutPrincipal = (FrameLayout) findViewById(R.id.content_frame);
        layoutPrincipal.addView(LayoutInflater.from(this).inflate(R.layout.register, null));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            final String title = getResources().getString(R.string.account_sign_up_label);
            actionBar.setTitle("  " + title);
        }

        final EditText email = (EditText) findViewById(R.id.register_email);
        final EditText password = (EditText) findViewById(R.id.register_password);
        final EditText passwordConfirmation = (EditText) findViewById(R.id.register_password_confirmation);

        final View signUpButton = findViewById(R.id.register_sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The fields are read when the button is clicked, so the current text is what gets
                // validated.
                final String emailStr = email.getText().toString();
                final String passwordStr = password.getText().toString();
                // The facade sends the same hash as password and confirmation, so the server
                // cannot catch a mismatch: it is checked here.
                if (!FieldValidator.validateEmail(emailStr)) {
                    // The checks run in order, and only the first failure is shown.
                    ComponentCreator.createAlertDialog(RegisterActivity.this, getString(R.string.invalid_email_message));
                } else if (!FieldValidator.validatePassword(passwordStr)) {
                    ComponentCreator.createAlertDialog(RegisterActivity.this, getString(R.string.invalid_password_message));
                } else if (!passwordStr.equals(passwordConfirmation.getText().toString())) {
                    ComponentCreator.createAlertDialog(RegisterActivity.this, getString(R.string.account_password_mismatch_message));
                } else {
                    // The progress dialog stays up until the sign-up listener dismisses it on an
                    // error or a refusal.
                    showProgressDialog();
                    VolleyRequestFacade.addUser(emailStr, passwordStr,
                            createSignUpListener("Ooops.. Aconteceu algum problema ao fazer o cadastro."));
                }
            }
        });

        final View connectFacebookButton = findViewById(R.id.register_connect_facebook_button);
        connectFacebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The Facebook callbacks close this dialog on cancel or error; success keeps it up
                // through the sign-up requests.
                showProgressDialog();
                // As in LoginActivity, each press creates a new CallbackManager, and
                // onActivityResult feeds the most recent one.
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().logInWithReadPermissions(RegisterActivity.this, FACEBOOK_PERMISSIONS_DEFAULT_LOGIN);
                // The callback is registered right after the login starts. The result only reaches
                // it later, through onActivityResult and this callbackManager.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        showProgressDialog();
                        // The Facebook access token string is the credential sent for the sign-up.
                        VolleyRequestFacade.addUser(loginResult.getAccessToken().getToken(),
                                createSignUpListener("Ooops.. Aconteceu algum problema ao fazer o cadastro com o Facebook."));
                    }

                    @Override
                    public void onCancel() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Handles the sign-up reply of both paths. On success the returned token signs the new user
     * in: the user and the addresses are loaded into the session, GCM registration starts and the
     * screen closes. A refusal shows the server's message and keeps the screen open.
     */
    private VolleyRequestFacade.VolleyResponseListener<TokenModel> createSignUpListener(final String errorMessage) {
        return new VolleyRequestFacade.VolleyResponseListener<TokenModel>() {
            @Override
            public void onResponse(final TokenModel response) {
                // A false status is the server refusing the sign-up; its message is shown, and the
                // screen stays open.
                if (response.status) {
                    // The token goes into the session before the follow-up user and address
                    // requests are sent.
                    SessionManager.getInstance().setUserToken(response.token);
                    VolleyRequestFacade.requestUser(new VolleyRequestFacade.VolleyResponseListener<UserModel>() {
                        @Override
                        public void onResponse(final UserModel response) {
                            // The user is stored here. The address step below reads it back from
                            // the session and adds the addresses.
                            SessionManager.getInstance().setUser(response);
                            VolleyRequestFacade.requestUserAddress(new VolleyRequestFacade.VolleyResponseListener<AddressModel[]>() {
                                @Override
                                public void onResponse(final AddressModel[] response) {
                                    UserModel user = SessionManager.getInstance().getUser();
                                    // Arrays.asList wraps the response array in a fixed-size list,
                                    // so add or remove calls on user.addresses would throw.
                                    user.addresses = Arrays.asList(response);
                                    SessionManager.getInstance().setUser(user);
                                    // The screen closes only after the addresses are in the
                                    // session.
                                    finish();
                                }

                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    // An address failure keeps the screen open, with the user and
                                    // token already stored in the session.
                                    dismissProgressDialog();
                                    Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                            // GCM registration starts as soon as the address request is sent,
                            // without waiting for its answer.
                            registerForGCM();
                        }

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            dismissProgressDialog();
                            // A failure to load the user leaves the token in the session and keeps
                            // the screen open.
                            Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    dismissProgressDialog();
                    ComponentCreator.createAlertDialog(RegisterActivity.this, response.message);
                }
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                dismissProgressDialog();
                // The failure is logged under the "Uselets" tag before the dialog with the path's
                // own message is shown.
                Log.d("Uselets", error.getMessage(), error);
                ComponentCreator.createAlertDialog(RegisterActivity.this, errorMessage);
            }
        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes the screen, like any menu item.
        finish();
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The menu is inflated from R.menu.login.
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any menu item closes the screen, whatever its id.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login result arrives here once the Facebook button has been pressed.
        if (callbackManager != null) {
            // The CallbackManager from the latest press passes the result on to its Facebook
            // callback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
