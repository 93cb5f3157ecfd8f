/*
 * Collects an email address, checks its format locally and asks the server through
 * VolleyRequestFacade for a new password. A progress dialog covers the request. On a positive
 * status the server's message is put on the launching intent and returned with RESULT_OK, so the
 * caller can show it and this screen closes. A negative status or a network error shows an alert
 * instead and leaves the screen open. Up navigation and any options-menu item simply close it.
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

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.FieldValidator;

import com.android.volley.VolleyError;

/**
 * This activity allows users to request a new password
 */
public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or those lookups return null
        // and the listener setup fails.
        setContentView(R.layout.forgot_password);
        super.analyticsDataSyncer("Android - Recuperar Senha");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            final String title = getResources().getString(R.string.forgot_password_label);
            // The two leading spaces put a gap between the action bar icon and the title text.
            actionBar.setTitle("  " + title);
        }

        final EditText email = (EditText) findViewById(R.id.forgot_password_email);

        final View sendButton = findViewById(R.id.forgot_password_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String emailStr = email.getText().toString();
                // An address that fails the local check never reaches the network; only the alert
                // is shown.
                if (!FieldValidator.validateEmail(emailStr)) {
                    ComponentCreator
                            .createAlertDialog(ForgotPasswordActivity.this, getString(R.string.invalid_email_message));
                } else {
                    // Both callbacks below dismiss this dialog, so it closes whether the request
                    // succeeds, is refused or fails.
                    showProgressDialog();
                    VolleyRequestFacade.requestNewPassword(emailStr,
                            new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {

                                @Override
                                public void onResponse(final ResponseStatusModel response) {
                                    dismissProgressDialog();
                                    if (response.status) {
                                        // The launching intent is reused as the result, carrying
                                        // the server's text under "MESSAGE_KEY"; the login screen
                                        // reads that key in its onActivityResult when the result
                                        // is RESULT_OK.
                                        final Intent intent = getIntent();
                                        intent.putExtra("MESSAGE_KEY", response.message);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // A false status keeps the screen open with the typed
                                        // address, so the user can correct it and send again.
                                        ComponentCreator.createAlertDialog(ForgotPasswordActivity.this, response.message);
                                    }
                                }

                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                    dismissProgressDialog();
                                    Log.d("Uselets", error.getMessage(), error);
                                    ComponentCreator.createAlertDialog(ForgotPasswordActivity.this,
                                            "Ooops.. Aconteceu algum problema ao recuperar a sua senha.");
                                }
                            });
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item closes the screen, whichever was picked; the superclass result is still
        // returned.
        finish();
        return super.onOptionsItemSelected(item);
    }

}
