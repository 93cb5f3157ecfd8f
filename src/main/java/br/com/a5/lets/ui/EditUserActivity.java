/*
 * Lets the signed-in user view and edit their profile fields (first and last name, CPF, birth
 * date, phone, email and gender), prefilled from the user held by SessionManager. onCreate fills
 * the form, and both the submit button and the save menu item call saveUser. saveUser checks each
 * field in turn, stops at the first invalid one and otherwise sends all values through
 * VolleyRequestFacade.updateUser. Only a successful server status copies the values into the
 * session user and finishes with RESULT_OK.
 */
package br.com.a5.lets.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.FieldValidator;

import com.android.volley.VolleyError;

public class EditUserActivity extends BaseActivity {
    /**
     * Single-letter codes used both to preselect the radio group in onCreate and to encode the
     * chosen gender in saveUser; a stored value matching neither code leaves both radio buttons
     * unchecked.
     */
    private static final String FEMALE_GENDER = "F";
    private static final String MALE_GENDER = "M";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.analyticsDataSyncer("Android - Dados do Usuário");

        //ask for the missing data when opened before submitting an order
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean("IS_FOR_SUBMIT_ORDER", false)) {
            ComponentCreator.createAlertDialog(this, "Por favor, complete seus dados para finalizar a compra.");
        }

        setContentView(R.layout.edit_user);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            String title = getResources().getString(R.string.login_label);
            actionBar.setTitle("  " + title);
        }

        // The session user must already be set here, because its fields are read without a null
        // check.
        UserModel user = SessionManager.getInstance().getUser();

        EditText firstName = (EditText) findViewById(R.id.edit_user_first_name);
        firstName.setText(user.firstName);

        EditText lastName = (EditText) findViewById(R.id.edit_user_last_name);
        lastName.setText(user.lastName);

        EditText cpf = (EditText) findViewById(R.id.edit_user_cpf);
        cpf.setText(user.cpf);

        EditText birthDate = (EditText) findViewById(R.id.edit_user_birth_date);
        birthDate.setText(user.birthday);

        EditText phone = (EditText) findViewById(R.id.edit_user_phone);
        phone.setText(user.phone);

        EditText email = (EditText) findViewById(R.id.edit_user_email);
        email.setText(user.email);

        RadioGroup gender = (RadioGroup) findViewById(R.id.edit_user_gender);

        String genderStr = user.gender;
        // Comparing on the constant side means a null gender on the user simply leaves the group
        // unchecked instead of throwing.
        if (FEMALE_GENDER.equals(genderStr)) {
            gender.check(R.id.edit_user_gender_female);
        } else if (MALE_GENDER.equals(genderStr)) {
            gender.check(R.id.edit_user_gender_male);
        }

        TextView buttonSubmit = (TextView) findViewById(R.id.buttonSubmitUser);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The save menu item and the submit button lead to the same saveUser path, so validation
        // and the request behave the same from either entry point.
        switch (item.getItemId()) {
            case R.id.edit_user_menu_save:
                saveUser();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Each field is read from the view at save time rather than cached, so the values sent are
     * whatever the user last typed.
     */
    private void saveUser() {

        EditText firstName = (EditText) findViewById(R.id.edit_user_first_name);
        final String firstNameStr = firstName.getText().toString();

        // Checks run in a fixed order (first name, last name, CPF, birth date, phone, email), and
        // only the first failure is shown; for example, a bad last name and a bad email produce
        // only the last-name alert.
        if (!FieldValidator.validateName(firstNameStr)) {
            ComponentCreator.createAlertDialog(EditUserActivity.this, getString(R.string.invalid_first_name_message));
            return;
        }

        EditText lastName = (EditText) findViewById(R.id.edit_user_last_name);
        final String lastNameStr = lastName.getText().toString();

        if (!FieldValidator.validateName(lastNameStr)) {
            ComponentCreator.createAlertDialog(EditUserActivity.this, getString(R.string.invalid_last_name_message));
            return;
        }

        EditText cpf = (EditText) findViewById(R.id.edit_user_cpf);
        final String cpfStr = cpf.getText().toString();

        if (!FieldValidator.validateCpf(cpfStr)) {
            ComponentCreator.createAlertDialog(EditUserActivity.this, getString(R.string.invalid_cpf_message));
            return;
        }

        EditText birthDate = (EditText) findViewById(R.id.edit_user_birth_date);
        final String birthDateStr = birthDate.getText().toString();

        if (!FieldValidator.validateDate(birthDateStr)) {
            ComponentCreator.createAlertDialog(EditUserActivity.this, getString(R.string.invalid_birth_date_message));
            return;
        }

        EditText phone = (EditText) findViewById(R.id.edit_user_phone);
        final String phoneStr = phone.getText().toString();

        if (!FieldValidator.validatePhone(phone.getText().toString())) {
            ComponentCreator.createAlertDialog(EditUserActivity.this, getString(R.string.invalid_phone_message));
            return;
        }

        EditText email = (EditText) findViewById(R.id.edit_user_email);
        final String emailStr = email.getText().toString();

        if (!FieldValidator.validateEmail(emailStr)) {
            ComponentCreator.createAlertDialog(EditUserActivity.this, getString(R.string.invalid_email_message));
            return;
        }

        RadioGroup gender = (RadioGroup) findViewById(R.id.edit_user_gender);
        // Stays null when no radio button is checked, and that null is sent to the server and
        // later stored on the user.
        String gndStr = null;

        switch (gender.getCheckedRadioButtonId()) {
            case R.id.edit_user_gender_male:
                gndStr = MALE_GENDER;
                break;
            case R.id.edit_user_gender_female:
                gndStr = FEMALE_GENDER;
                break;
        }

        // A final copy is needed because the anonymous listener below captures it.
        final String genderStr = gndStr;

        // The progress dialog is dismissed in both callbacks, including after a server rejection.
        showProgressDialog();

        VolleyRequestFacade.updateUser(emailStr, firstNameStr,
                lastNameStr, cpfStr, birthDateStr, phoneStr, genderStr, new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {

                    @Override
                    public void onResponse(final ResponseStatusModel response) {
                        // The session user is changed only after the server reports success, using
                        // the captured strings rather than re-reading the form.
                        if (response.status) {
                            UserModel user = SessionManager.getInstance().getUser();
                            user.email = emailStr;
                            user.firstName = firstNameStr;
                            user.lastName = lastNameStr;
                            user.cpf = cpfStr;
                            user.birthday = birthDateStr;
                            user.phone = phoneStr;
                            user.gender = genderStr;
                            SessionManager.getInstance().setUser(user);

                            // Tells the launching activity that the profile was saved.
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // On a rejected update the server's own message is shown and the
                            // screen stays open so the user can correct the data.
                            ComponentCreator.createAlertDialog(EditUserActivity.this, response.message);
                        }

                        dismissProgressDialog();
                    }


                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        dismissProgressDialog();
                        Log.d("Uselets", error.getMessage(), error);
                        ComponentCreator.createAlertDialog(EditUserActivity.this, "Ooops.. Aconteceu algum problema ao atualizar seus dados.");
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up also reports RESULT_OK, even when nothing was saved, so the caller gets the
        // same result as after a successful save.
        setResult(Activity.RESULT_OK);
        finish();
        return true;
    }


}
