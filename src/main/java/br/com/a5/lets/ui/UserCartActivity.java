package br.com.a5.lets.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.FreightModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.FieldValidator;

import com.android.volley.VolleyError;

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
            openPayment(String.valueOf(user.getMainAddress().addressId));
            return;
        }
        intent.putExtra("IS_FOR_SUBMIT_ORDER", true);
        startActivityForResult(intent, 0);
    }

    /**
     * The payment pages show the session cart, so it is priced first for the address that their
     * first page shows, as that page does when another address is chosen.
     */
    private void openPayment(String addressId) {
        showProgressDialog();
        VolleyRequestFacade.requestFreightForAllCart(addressId, new VolleyRequestFacade.VolleyResponseListener<FreightModel>() {
            @Override
            public void onResponse(FreightModel response) {
                VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                    @Override
                    public void onResponse(CartModel response) {
                        dismissProgressDialog();
                        SessionManager.getInstance().setCart(response);
                        startActivity(new Intent(UserCartActivity.this, PaymentActivity.class));
                        finish();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failed();
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                failed();
            }
        });
    }

    private void failed() {
        dismissProgressDialog();
        Toast.makeText(this, "Erro ao utilizar o endereço, por favor, tente novamente.", Toast.LENGTH_LONG).show();
        finish();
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
