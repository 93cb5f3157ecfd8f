/*
 * Starts a scanner app for a QR code as soon as the screen opens. When the scanner returns, it
 * strips any scheme and host from the result and takes the text before "--" as the product id. It
 * then fetches that product and opens its details. Every failure shows a dialog whose button
 * closes the screen, and a cancelled scan just closes it.
 */
package br.com.a5.lets.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;

import com.android.volley.VolleyError;

/**
 * Reads a product's QR code with a scanner app and opens that product. The code holds the product
 * id, alone or in the product link built by the share of ProductDetailsActivity.
 */
public class QRCodeActivity extends BaseActivity {

    // Request code of the ZXing scanner (IntentIntegrator.REQUEST_CODE)
    private static final int SCAN_REQUEST_CODE = 0x0000c0de;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.analyticsDataSyncer("Android - QR Code");
        setTitle(R.string.qr_code_title);

        // The scan is requested through an implicit intent, so it needs an installed app that
        // handles this action; without one, startActivityForResult throws
        // ActivityNotFoundException.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            // The result comes back through onActivityResult with this request code.
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            showErrorAndFinish("Ops! Instale um leitor de QR Code para usar esta opção.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored, so they cannot start a product lookup.
        if (requestCode != SCAN_REQUEST_CODE) {
            return;
        }
        // Leitura cancelada
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        // "123" or "http://www.loja.example/123--Nome-do-Produto"
        String code = data.getStringExtra("SCAN_RESULT").replaceFirst("^\\w+://[^/]*/", "");
        showProgressDialog();
        VolleyRequestFacade.requestProduct(code.split("--")[0], new VolleyRequestFacade.VolleyResponseListener<ProductModel>() {
            @Override
            public void onResponse(ProductModel response) {
                dismissProgressDialog();
                Intent intent = new Intent(QRCodeActivity.this, ProductDetailsActivity.class);
                intent.putExtra("PRODUCT_KEY", response.product);
                startActivity(intent);
                // The scanner screen finishes after it starts the details screen, so Back from the
                // details does not return here.
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showErrorAndFinish("Ooops.. Aconteceu algum problema ao recuperar o produto.");
            }
        });
    }

    private void showErrorAndFinish(String message) {
        // The screen finishes only when the dialog's button is pressed, so the message stays on
        // screen until then.
        ComponentCreator.createAlertDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
