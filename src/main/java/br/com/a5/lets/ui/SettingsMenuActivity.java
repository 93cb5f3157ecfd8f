/*
 * Shows the signed-in user's menu: a header with a notification checkbox, a welcome label and a
 * logout button, above a list of preferences loaded from a resource. On creation it fetches the
 * user from the server and sets the checkbox from the user's notification flag. Each checkbox
 * change is sent to the server with the locally stored push registration id, and the box is put
 * back if the server refuses or the call fails. Clicking a preference opens the orders screen,
 * opens a URL in another app, or fetches content and shows it in a dialog. Network calls open the
 * loading dialog with showProgressDialog and close it with dismissProgressDialog, which share the
 * mProgressDialog field.
 */
package br.com.a5.lets.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.ContactUsModel;
import br.com.a5.lets.model.ContentResponseModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.TokenModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;

import com.android.volley.VolleyError;

/**
 * The activity is itself the click listener of every menu entry, so all clicks go through
 * onPreferenceClick, which branches on the preference key.
 */
public class SettingsMenuActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * The loading dialog being tracked, or null when none is; it is created by showProgressDialog
     * and cleared by dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept after onCreate so onResume can refresh the welcome label inside the header.
     */
    private View mHeader;
    // Set while a refused or failed choice is put back, so that the revert is not sent again.
    private boolean mReverting;
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and action bar are built with it.
        setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        
        // Loads the entries whose keys are looked up below; findPreference returns null for a key
        // not in this resource.
        addPreferencesFromResource(R.xml.preferences);
        
        // getActionBar returns null when the window has no action bar, so the icon and title setup
        // is guarded.
        if(getActionBar() != null) {
            //Colocar icone na actionBar
            getActionBar().setIcon(R.drawable.uselets_new);
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setTitle("  Menu");
            getActionBar().setHomeButtonEnabled(true);
        }
        
        // Only when the activity is shown as a floating window is its height fixed to 800 pixels;
        // the current attributes are copied first so nothing but the height changes.
        if (getWindow().isFloating()) {
            WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
            layout.copyFrom(getWindow().getAttributes());
            layout.height = 800;
            getWindow().setAttributes(layout);
        }
        
        final ListView listView = getListView();
        // Inflated with no parent and added as a list header, so it scrolls together with the
        // preference entries.
        mHeader = getLayoutInflater().inflate(R.layout.settings_menu_header, null);
        listView.addHeaderView(mHeader);
        
        final CheckBox notificationCheckBox = (CheckBox) mHeader.findViewById(R.id.checkBoxNotification);
        notificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(
                    CompoundButton buttonView, final boolean isChecked) {
                // An empty id comes back when nothing is stored or it was stored under another app
                // version; then the change is not sent and the box simply keeps the user's choice.
                String deviceId = getRegistrationId(SettingsMenuActivity.this);
                // The programmatic setChecked after the user request in onCreate also lands here
                // whenever it changes the state, and with a registration id that value is sent
                // too.
                if(!mReverting && deviceId != null && !"".equals(deviceId)){
                    showProgressDialog();
                    
                    // The new state goes to the server as the text "true" or "false", together
                    // with the device id.
                    VolleyRequestFacade.saveDevice(String.valueOf(isChecked), deviceId, new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
                        @Override
                        public void onResponse(ResponseStatusModel response) {
                            dismissProgressDialog();
                            
                            // A null response counts as a refusal; the box is put back to the
                            // opposite of isChecked, its state before the change, and an error
                            // alert is shown.
                            if(response == null || !response.status) {
                                mReverting = true;
                                notificationCheckBox.setChecked(!isChecked);
                                mReverting = false;
                                AlertDialog.Builder alert = new AlertDialog.Builder(SettingsMenuActivity.this);
                                alert.setTitle("Erro");
                                alert.setMessage("Aconteceu algum erro inesperado. Tente novamente.");
                                alert.setNegativeButton("OK", null);
                                alert.create().show();
                            }
                        }
                        
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            // A network failure also reverts the checkbox.
                            mReverting = true;
                            notificationCheckBox.setChecked(!isChecked);
                            mReverting = false;
                            AlertDialog.Builder alert = new AlertDialog.Builder(SettingsMenuActivity.this);
                            alert.setTitle("Erro");
                            alert.setMessage("Aconteceu algum erro inesperado. Tente novamente.");
                            alert.setNegativeButton("OK", null);
                            alert.create().show();
                        }
                    });
                } 
               
            }
        });
        
        View logoutButton = mHeader.findViewById(R.id.settings_menu_header_logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // One dialog covers the logout request; on success or on a network error the
                // activity ends, and only a server refusal keeps it open.
                showProgressDialog();

                VolleyRequestFacade.logoutUser(new VolleyRequestFacade.VolleyResponseListener<TokenModel>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request still clears the local session, so an unreachable
                        // server does not keep the user signed in.
                        SessionManager.getInstance().logout();
                        // The launching intent is reused as the result and carries the logout text
                        // under MESSAGE_KEY, for the calling activity to read with RESULT_OK.
                        Intent intent = getIntent();
                        intent.putExtra("MESSAGE_KEY", getString(R.string.logout_message));
                        setResult(RESULT_OK, intent);
                        dismissProgressDialog();
                        finish();
                        dismissProgressDialog();
                    }

                    @Override
                    public void onResponse(TokenModel response) {
                        // With status false the session is kept and the server's message is shown
                        // as a toast.
                        if (response.status) {
                            SessionManager.getInstance().logout();
                            Intent intent = getIntent();
                            intent.putExtra("MESSAGE_KEY", getString(R.string.logout_message));
                            setResult(RESULT_OK, intent);
                            dismissProgressDialog();
                            finish();
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        
        // Each of these keys must exist in R.xml.preferences, since the listeners below are set
        // without a null check.
        final Preference aboutUs = findPreference("about_us");
        final Preference termsOfService = findPreference("terms_of_service");
        final Preference privacyPolicy = findPreference("privacy_policy");
        final Preference howToPurchase = findPreference("how_to_purchase");
        final Preference exchange = findPreference("exchange");
        final Preference faq = findPreference("faq");
        final Preference contactUs = findPreference("contact_us");

        aboutUs.setOnPreferenceClickListener(this);
        termsOfService.setOnPreferenceClickListener(this);
        privacyPolicy.setOnPreferenceClickListener(this);
        howToPurchase.setOnPreferenceClickListener(this);
        // user_orders needs no local variable because onPreferenceClick handles it by key alone.
        findPreference("user_orders").setOnPreferenceClickListener(this);
        exchange.setOnPreferenceClickListener(this);
        faq.setOnPreferenceClickListener(this);
        contactUs.setOnPreferenceClickListener(this);
        
        // Loads the current user so both the session's stored user and the checkbox follow the
        // server; on error the box keeps the state given by its layout.
        showProgressDialog();
        VolleyRequestFacade.requestUser(new VolleyRequestFacade.VolleyResponseListener<UserModel>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
            }

            @Override
            public void onResponse(UserModel user) {
                dismissProgressDialog();
                if (user != null) {
                    SessionManager.getInstance().setUser(user);
                    // A missing flag counts as enabled: only an explicit false unchecks the box,
                    // so null or true both check it.
                    if(user.notificationEnabled != null && !user.notificationEnabled) {
                        notificationCheckBox.setChecked(false);
                    }else {
                        notificationCheckBox.setChecked(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs after onCreate and on each return to the screen, reading the session's user rather
        // than waiting for the request in onCreate; for firstName "A" and lastName "B" the label
        // is filled with "A B", and a null part appears as the text null.
        UserModel user = SessionManager.getInstance().getUser();
        String userName = user.firstName + " " + user.lastName;
        TextView userLabel = (TextView)mHeader.findViewById(R.id.settings_menu_header_user_label);
        userLabel.setText(getString(R.string.welcome_user_label, userName));
    }
    
    /**
     * Shows the loading dialog first; every branch then closes it, either directly, through
     * showView, or in the error handler. Returns true for every key, telling the framework the
     * click was handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        
        showProgressDialog();
        // A fresh WebView is inflated on each click, so each content dialog gets its own view.
        final WebView web = (WebView) LayoutInflater.from(this).inflate(R.layout.web_view, null);
        
        // Orders open in their own activity with no request, so the loading dialog is closed right
        // away.
        if (preference.getKey().equals("user_orders")) {
            Intent intent = new Intent(this, OrdersActivity.class);
            startActivity(intent);
            dismissProgressDialog();
        } else if (preference.getKey().equals("about_us")) {
            VolleyRequestFacade.requestWhoWeAre(new VolleyRequestFacade.VolleyResponseListener<ContentResponseModel>() {
                @Override
                public void onResponse(ContentResponseModel response) {
                    //Ativity de quem somos
                        if (response.status) {
                            // The content is HTML text from the server, loaded with no base URL as
                            // UTF-8; showView then puts it in a dialog and closes the loading
                            // dialog.
                            web.loadDataWithBaseURL(null, response.content , "text/html", "utf-8", null);
                            showView(web);
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                        }
                }
    
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    // A network failure shows the Volley error text as a toast, and the menu stays
                    // as it was.
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
    
            });
        } else if (preference.getKey().equals("terms_of_service")) {
            // Same flow as about_us, with the terms-of-use content shown in the WebView.
            VolleyRequestFacade.requestTermsOfUse(new VolleyRequestFacade.VolleyResponseListener<ContentResponseModel>() {
                @Override
                public void onResponse(ContentResponseModel response) {
                    //Termos e Serviço
                   if (response.status) {
                            web.loadDataWithBaseURL(null, response.content , "text/html", "utf-8", null);
                            showView(web);
                            
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                        }
                }
    
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
    
            });
        } else if (preference.getKey().equals("privacy_policy")) {
            // Same flow as about_us, with the privacy-policy content.
            VolleyRequestFacade.requestPrivacyPolicy(new VolleyRequestFacade.VolleyResponseListener<ContentResponseModel>() {
                @Override
                public void onResponse(ContentResponseModel response) {
                    //Politica de Privacidade
                   if (response.status) {
                            web.loadDataWithBaseURL(null, response.content , "text/html", "utf-8", null);
                            showView(web);
                        } else {
                            dismissProgressDialog();
                            Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                        }
                }
    
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
    
            });
        } else if (preference.getKey().equals("how_to_purchase")) {
            VolleyRequestFacade.requestHowToBuy(new VolleyRequestFacade.VolleyResponseListener<ContentResponseModel>() {
                @Override
                public void onResponse(ContentResponseModel response) {
                    //Como Comprar
                    if (response.status) {
                        dismissProgressDialog();
                        // Here the content is a URL, not HTML: the loading dialog is closed and
                        // the URL is opened with ACTION_VIEW in whatever app handles it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.content)));
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                }
    
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
    
            });
        } else if (preference.getKey().equals("exchange")) {
            // Same flow as about_us, with the exchange content.
            VolleyRequestFacade.requestExchange(new VolleyRequestFacade.VolleyResponseListener<ContentResponseModel>() {
                @Override
                public void onResponse(ContentResponseModel response) {
                    //Activity troca
                    if (response.status) {
                        
                            web.loadDataWithBaseURL(null, response.content , "text/html", "utf-8", null);
                            showView(web);
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }

            });
        } else if (preference.getKey().equals("faq")) {
            // Same flow as about_us, with the FAQ content.
            VolleyRequestFacade.requestFaq(new VolleyRequestFacade.VolleyResponseListener<ContentResponseModel>() {
                @Override
                public void onResponse(ContentResponseModel response) {
                    //Activity Faq
                    if (response.status) {
                        web.loadDataWithBaseURL(null, response.content , "text/html", "utf-8", null);
                        showView(web);
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }

            });
        } else if (preference.getKey().equals("contact_us")) {
            VolleyRequestFacade.requestContactUs(new VolleyRequestFacade.VolleyResponseListener<ContactUsModel>() {
                @Override
                public void onResponse(final ContactUsModel response) {
                    //Tela fale conosco
                    if(response.status){
                        LayoutInflater inflater = LayoutInflater.from(SettingsMenuActivity.this);
                        View view = inflater.inflate(R.layout.contact_us, null);
                        
                        TextView email = (TextView) view.findViewById(R.id.textViewMailTo);
                        TextView phone = (TextView) view.findViewById(R.id.textViewPhone);
                        TextView operation = (TextView) view.findViewById(R.id.textViewOperation);
                        ImageView facebook = (ImageView) view.findViewById(R.id.imageViewFacebook);
                        ImageView twitter = (ImageView) view.findViewById(R.id.imageViewTwitter);
                        view.findViewById(R.id.phoneTo);
                        View emailView = view.findViewById(R.id.mailTo);
                        
                        // The email, phone and hours fields of the response are shown as plain
                        // text in the contact layout.
                        email.setText(response.email);
                        phone.setText(response.phone);
                        operation.setText(response.operation);
                        
                        facebook.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(response.facebook));
                                startActivity(intent);
                            }
                        });
                        
                        twitter.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(response.twitter));
                                startActivity(intent);
                            }
                        });
                        
                        emailView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // ACTION_SENDTO with a mailto: URI limits the choice to email
                                // apps; the address is also passed as EXTRA_EMAIL.
                                intent.setData(Uri.parse("mailto:" + response.email));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { response.email });
                                startActivity(Intent.createChooser(intent, "Enviar Email"));
                            }
                        });
                        
                        // showView also closes the loading dialog opened by the click.
                        showView(view);
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(SettingsMenuActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    Toast.makeText(SettingsMenuActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }

            });
        }
        return true;
    }

    
    /**
     * Does nothing when no dialog is tracked, and clears the field after dismissing so a second
     * call cannot dismiss the same dialog again.
     */
    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Display an progress dialog.
     */
    protected void showProgressDialog() {
        // mostra progress bar de loading
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            // A new dialog is made only when none is tracked or the tracked one is hidden, so
            // overlapping requests share one visible dialog.
            mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name), "");
            // After show, the default progress content is replaced by the app's loader layout.
            mProgressDialog.setContentView(R.layout.uselets_loader);
            Window window = mProgressDialog.getWindow();
            // The window shrinks to the size of the loader layout.
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
    
    /**
     * Wraps a view in an alert titled with the app name, with an OK button that dismisses it, then
     * closes the loading dialog.
     */
    private void showView(View view) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMenuActivity.this);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.app_name);
        
        builder.create();
        builder.show();
        dismissProgressDialog();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the entries of the settings menu, then lets the superclass add its own.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item, including the home icon enabled in onCreate, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The empty-string default means an absent key reads the same as a stored empty id.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            // A missing appVersion reads as Integer.MIN_VALUE, which never equals a real version
            // code, so such an id is dropped; stored 3 with current 4 also gives an empty result.
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration id and app version are read from this private preferences file by name,
        // so whatever stores them must use the same name.
        return getSharedPreferences("USELE75@NDR01D@PP", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package with no flags and reads only versionCode; a lookup
            // failure is rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
