package br.com.a5.lets.ui;

import android.content.Intent;
import android.os.Bundle;

import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.util.FieldValidator;

/**
 * Checkout entry. It asks for what the order still lacks, first the profile (EditUserActivity) and
 * then a delivery address (AddressActivity), and then opens PaymentActivity. A cancelled step
 * closes it.
 */
public class UserCartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen waits for the step it already opened.
        if (savedInstanceState == null) {
            nextStep();
        }
    }

    private void nextStep() {
        UserModel user = SessionManager.getInstance().getUser();
        Intent intent;
        // The same checks EditUserActivity makes before it saves.
        if (!FieldValidator.validateName(user.firstName) || !FieldValidator.validateName(user.lastName)
                || !FieldValidator.validateCpf(user.cpf) || !FieldValidator.validateDate(user.birthday)
                || !FieldValidator.validatePhone(user.phone) || !FieldValidator.validateEmail(user.email)) {
            intent = new Intent(this, EditUserActivity.class);
        } else if (user.addresses == null || user.addresses.isEmpty()) {
            intent = new Intent(this, AddressActivity.class);
        } else {
            startActivity(new Intent(this, PaymentActivity.class));
            finish();
            return;
        }
        intent.putExtra("IS_FOR_SUBMIT_ORDER", true);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            nextStep();
        } else {
            finish();
        }
    }
}
