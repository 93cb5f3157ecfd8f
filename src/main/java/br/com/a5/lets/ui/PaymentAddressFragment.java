/*
 * Runs the address-and-coupon step of a payment pager. It shows the user's delivery address and
 * lets them pick another from a dialog. It also applies or removes a coupon and shows the coupon
 * discount, freight and delivery days from the session cart. A new address triggers a freight
 * request for the whole cart and then a cart reload, while a coupon call returns a new cart; each
 * successful cart is stored in SessionManager and fillView redraws from it. Pressing next saves
 * the address and payment type to the host activity under the key "Address", then moves to the
 * next page.
 */
package br.com.a5.lets.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.AddressModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.FreightModel;
import br.com.a5.lets.model.PaymentType;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.PaymentPagerAdapter;
import br.com.a5.lets.util.PaymentSwitcherSignalInterface;

import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PaymentAddressFragment extends PaymentSwitcherSignalInterface {

    private PaymentType paymentType;
    /**
     * Static, so every instance shares it: true means the coupon button currently removes the
     * coupon. onCreateView resets it from the cart, and each successful coupon call flips it.
     */
    private static boolean isToRemove = false;
    /**
     * Assigned in onAttach and also cast to BaseActivity for the progress dialog, so the host
     * activity must be both types.
     */
    private PaymentPagerAdapter.PaymentSwitcherInterface syncInterface;
    /**
     * Both address fields are filled from the session user in onCreateView; the selection starts
     * as the user's main address.
     */
    private List<AddressModel> addressesAvailable = null;
    private AddressModel addressSelected = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.payment_address, container, false);

        final UserModel user = SessionManager.getInstance().getUser();
        CartModel cart = SessionManager.getInstance().getCart();
        addressesAvailable = user.addresses;
        addressSelected = user.getMainAddress();
        TextView next = (TextView) rootView.findViewById(R.id.buttonNext);
        final TextView applyCoupon = (TextView) rootView.findViewById(R.id.payment_coupon_apply);
        final EditText editTextCoupon = (EditText) rootView.findViewById(R.id.editTextCoupon);

        final TextView addressText = (TextView) rootView.findViewById(R.id.editTextAddress);
        final View layoutAddress = rootView.findViewById(R.id.layoutAddress);

        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // doSync runs first so the activity holds this page's data before the pager moves
                // on.
                doSync();
                syncInterface.nextPage(null);
            }
        });

        // The same toString() text is shown here and used below to find the dialog's preselected
        // row.
        addressText.setText(addressSelected.toString());

        layoutAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts rows until the text matches the current address. With three addresses and
                // a match on the second, the position is 1; with no match it ends equal to the
                // list length.
                int selectedPosition = 0;
                for (String address : user.getUserAddressList()) {
                    if (address.equals(addressSelected.toString())) {
                        break;
                    }
                    selectedPosition++;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Selecione o endereço");
                dialog.setSingleChoiceItems(user.getUserAddressList(), selectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice takes effect only with OK, below.
                    }
                });

                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index is used on addressesAvailable, so getUserAddressList()
                        // must list addresses in the same order.
                        addressSelected = addressesAvailable.get(((AlertDialog) dialog).getListView().getCheckedItemPosition());
                        dialog.dismiss();
                        addressText.setText(addressSelected.toString());

                        ((BaseActivity) syncInterface).showProgressDialog();
                        // Freight depends on the address, so after the server accepts the new
                        // address id the whole cart is fetched again to get updated totals.
                        VolleyRequestFacade.requestFreightForAllCart(String.valueOf(addressSelected.addressId), new VolleyRequestFacade.VolleyResponseListener<FreightModel>() {
                            @Override
                            public void onResponse(FreightModel response) {


                                VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                                    @Override
                                    public void onResponse(CartModel response) {
                                        ((BaseActivity) syncInterface).dismissProgressDialog();
                                        // Stored before fillView because fillView reads the cart
                                        // from the session, not from this response.
                                        SessionManager.getInstance().setCart(response);
                                        fillView(rootView);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        ((BaseActivity) syncInterface).dismissProgressDialog();
                                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });


                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ((BaseActivity) syncInterface).dismissProgressDialog();
                                Toast.makeText(getActivity(), "Erro ao utilizar o endereço, por favor, tente novamente.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                dialog.create();
                dialog.show();
            }
        });

        applyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) syncInterface).showProgressDialog();
                // The progress dialog is already showing, so the empty-code branch below must
                // close it.
                String coupon = editTextCoupon.getText().toString();
                if (coupon != null && !coupon.isEmpty()) {
                    // isToRemove tells the request whether to remove the coupon in place or apply
                    // the typed one.
                    VolleyRequestFacade.applyCoupon(coupon, isToRemove, new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                        @Override
                        public void onResponse(CartModel response) {
                            if (response != null) {
                                SessionManager.getInstance().setCart(response);
                                // After a removal the field is unlocked and cleared for a new
                                // code. After an apply it is locked and the button switches to its
                                // remove label.
                                if (isToRemove) {
                                    editTextCoupon.setEnabled(true);
                                    applyCoupon.setText(R.string.payment_coupon_apply);
                                    editTextCoupon.setText("");
                                } else {
                                    editTextCoupon.setEnabled(false);
                                    applyCoupon.setText(R.string.payment_coupon_remove);
                                }

                                // Flipped only on a non-null response, so a failed call leaves the
                                // button in its current mode.
                                isToRemove = !isToRemove;
                                fillView(rootView);
                            } else {
                                // A null cart is routed into the error path, which closes the
                                // progress dialog and shows this message.
                                onErrorResponse(new VolleyError("Ocorreu um problema ao utilizar/remover o cupom."));
                            }
                            ((BaseActivity) syncInterface).dismissProgressDialog();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ((BaseActivity) syncInterface).dismissProgressDialog();
                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    ((BaseActivity) syncInterface).dismissProgressDialog();
                }
            }
        });


        // A coupon already on the cart starts the screen in remove mode with the code shown in a
        // locked field.
        if (cart.couponNumber != null && !cart.couponNumber.isEmpty()) {
            editTextCoupon.setEnabled(false);
            applyCoupon.setText(R.string.payment_coupon_remove);
            editTextCoupon.setText(cart.couponNumber);
            isToRemove = true;
        } else {
            editTextCoupon.setEnabled(true);
            applyCoupon.setText(R.string.payment_coupon_apply);
            editTextCoupon.setText("");
            isToRemove = false;
        }

        fillView(rootView);

        return rootView;
    }

    /**
     * Re-reads the cart from SessionManager on each call, so callers must store a new cart before
     * calling it.
     */
    private void fillView(View rootView) {
        CartModel cart = SessionManager.getInstance().getCart();
        TextView couponValueTextView = (TextView) rootView.findViewById(R.id.textViewCouponValue);
        LinearLayout couponArea = (LinearLayout) rootView.findViewById(R.id.linearLayoutCoupon);
        TextView freightValue = (TextView) rootView.findViewById(R.id.textViewFreightValue);
        TextView freightTime = (TextView) rootView.findViewById(R.id.textViewForFreightDays);

        // Currency text for Brazil's real, using a comma as the decimal separator.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        // The coupon row appears only when a code is present and its value is positive; otherwise
        // it is hidden and emptied.
        if ((cart.couponNumber != null && !cart.couponNumber.isEmpty()) && cart.couponValue > 0) {
            couponArea.setVisibility(View.VISIBLE);
            couponValueTextView.setText(format.format(cart.couponValue));
        } else {
            couponArea.setVisibility(View.GONE);
            couponValueTextView.setText("");
        }

        // A freight of zero or less is shown as free.
        String freightValueS = "grátis!";
        if (cart.freight > 0) {
            freightValueS = format.format(cart.freight);
        }
        freightValue.setText(freightValueS);
        // intValue truncates, so a delivery of 5.9 days shows as 5.
        freightTime.setText(String.valueOf(Double.valueOf(cart.delivery).intValue()));

        // paymentType is assigned only here. Otherwise it keeps its earlier value, or null, and
        // doSync sends that. For example, a total of 0.0 with a couponValue of 132.8, a coupon
        // that covers the whole order, selects FULL_DISCOUNT_COUPON.
        if (cart.total <= 0 && cart.couponValue.doubleValue() > cart.total) {
            paymentType = PaymentType.FULL_DISCOUNT_COUPON;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // If the activity does not implement the interface, the cast exception is caught and
            // printed, and syncInterface stays null.
            syncInterface = (PaymentPagerAdapter.PaymentSwitcherInterface) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onAttach(activity);
    }

    @Override
    public void doSync() {
        // paymentType may still be null here when fillView never set it. The receiver gets both
        // values under these two keys.
        Bundle bundle = new Bundle();
        bundle.putSerializable("ADDRESS_SELECTED", addressSelected);
        bundle.putSerializable("PAYMENT_TYPE_SELECTED", paymentType);
        syncInterface.saveData(bundle, "Address");
    }
}
