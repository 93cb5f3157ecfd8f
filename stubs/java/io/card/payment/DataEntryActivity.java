/*
 * Stand-in for card.io's DataEntryActivity (card.io's scanner SDK; the camera scanner is a device):
 * a plain form to type the card in, which returns it as a CreditCard under EXTRA_SCAN_RESULT.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class DataEntryActivity extends Activity {

    private LinearLayout form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // All five fields always show here; card.io's form shows expiry, security code and name
        // only when the caller's intent asks for them.
        final EditText number = addField("Número do cartão", InputType.TYPE_CLASS_NUMBER);
        final EditText month = addField("Mês de vencimento (MM)", InputType.TYPE_CLASS_NUMBER);
        final EditText year = addField("Ano de vencimento (AAAA)", InputType.TYPE_CLASS_NUMBER);
        final EditText cvv = addField("Código de segurança", InputType.TYPE_CLASS_NUMBER);
        final EditText name = addField("Nome impresso no cartão",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        Button confirm = new Button(this);
        confirm.setText("Confirmar");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditCard card = new CreditCard();
                try {
                    card.expiryMonth = Integer.parseInt(month.getText().toString());
                    card.expiryYear = Integer.parseInt(year.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(DataEntryActivity.this, "Informe o vencimento do cartão.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Number and code are taken unchecked, unlike card.io's form, which checks them
                // before it lets the user confirm.
                card.cardNumber = number.getText().toString();
                card.cvv = cvv.getText().toString();
                card.cardholderName = name.getText().toString();
                setResult(RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
                finish();
            }
        });
        form.addView(confirm);
        setContentView(form);
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }
}
