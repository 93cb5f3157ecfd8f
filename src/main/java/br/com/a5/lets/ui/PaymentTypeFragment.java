package br.com.a5.lets.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.PaymentType;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.PaymentSwitcherSignalInterface;

import com.android.volley.VolleyError;

/**
 * Payment page 1: how to pay. A card goes on to the card page; bank slip and PayPal, shown only
 * when the server enables them, go straight to the review. The cart carries the discount of the
 * chosen type.
 */
public class PaymentTypeFragment extends PaymentSwitcherSignalInterface implements View.OnClickListener {

    // The type this page syncs, and the type whose discount the cart holds.
    private PaymentType selected = null;
    private PaymentType discounted = null;
    private PaymentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment_type, container, false);
        View bankSlip = rootView.findViewById(R.id.textViewTypeBankSlip);
        View payPal = rootView.findViewById(R.id.textViewTypePayPal);

        rootView.findViewById(R.id.textViewTypeCard).setOnClickListener(this);
        rootView.findViewById(R.id.buttonPrevius).setOnClickListener(this);
        bankSlip.setOnClickListener(this);
        payPal.setOnClickListener(this);

        VolleyRequestFacade.requestBankSlipEnabled(new EnabledListener(bankSlip));
        VolleyRequestFacade.requestPayPalEnabled(new EnabledListener(payPal));

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PaymentActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPrevius:
                activity.nextPage(0);
                break;
            case R.id.textViewTypeBankSlip:
                choose(PaymentType.BANK_SLIP);
                break;
            case R.id.textViewTypePayPal:
                choose(PaymentType.PAYPAL);
                break;
            default:
                choose(PaymentType.CREDIT_CARD);
                break;
        }
    }

    private void choose(PaymentType type) {
        // A coupon that covers the whole order, as the address page found, is the payment.
        if (activity.paymentType == PaymentType.FULL_DISCOUNT_COUPON) {
            type = PaymentType.FULL_DISCOUNT_COUPON;
        }
        selected = type;
        updateDiscount();
    }

    /**
     * Removes the previous type's discount, then applies the selected type's, one request at a
     * time, and goes on once the cart holds the right one. The coupon type has no discount of its
     * own.
     */
    private void updateDiscount() {
        final boolean isToRemove = discounted != null && discounted != selected;
        if (!isToRemove && (discounted == selected || selected == PaymentType.FULL_DISCOUNT_COUPON)) {
            doSync();
            activity.nextPage(selected == PaymentType.CREDIT_CARD ? null : 3);
            return;
        }

        final PaymentType type = isToRemove ? discounted : selected;
        activity.showProgressDialog();
        VolleyRequestFacade.applyDiscountPaymentType(type.name(), isToRemove, new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
            @Override
            public void onResponse(CartModel response) {
                activity.dismissProgressDialog();
                SessionManager.getInstance().setCart(response);
                discounted = isToRemove ? null : type;
                updateDiscount();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                activity.dismissProgressDialog();
                ComponentCreator.createAlertDialog(activity, "Ooops.. Aconteceu algum problema ao escolher a forma de pagamento.");
            }
        });
    }

    @Override
    public void doSync() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PAYMENT_TYPE_SELECTED", selected);
        activity.saveData(bundle, "Type");
    }

    /**
     * Shows a payment choice when the server answers that its type is enabled.
     */
    private static class EnabledListener implements VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel> {

        private final View choice;

        EnabledListener(View choice) {
            this.choice = choice;
        }

        @Override
        public void onResponse(ResponseStatusModel response) {
            if (response.status) {
                choice.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }
}
