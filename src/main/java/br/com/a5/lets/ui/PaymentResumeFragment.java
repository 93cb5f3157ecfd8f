/*
 * Shows the order review before confirmation: the address, the payment description, the cart
 * lines, and the freight, coupon, discount and total. These come from the session cart and from
 * fields the earlier pages left in PaymentActivity. PaymentActivity calls fillView to rebuild the
 * review from the current state. confirm sends confirmOrder and fills only the fields that suit
 * the payment type. On success it refreshes the session cart, shows the order number and closes
 * the activity, opening PayPalActivity first for PayPal. activity is set in onAttach, so every
 * method that reads it needs the fragment to be attached.
 */
package br.com.a5.lets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CardModel;
import br.com.a5.lets.model.CartItemModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.PaymentType;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.PaymentSwitcherSignalInterface;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Payment page 3: reviews what the other pages synced into PaymentActivity, with the session cart,
 * and confirms the order.
 */
public class PaymentResumeFragment extends PaymentSwitcherSignalInterface {

    /**
     * Set in onAttach; the cast there means the host must be a PaymentActivity, or a
     * ClassCastException is thrown.
     */
    private PaymentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment_resume, container, false);

        // The card page is page 2 and the type page is page 1. For example, BANK_SLIP goes back to
        // 1 and ONE_CLICK_PAYMENT goes back to 2.
        rootView.findViewById(R.id.buttonPrevius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the page the review came from.
                activity.nextPage(isCard() ? 2 : 1);
            }
        });

        rootView.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button itself is passed so that confirm can disable it and later re-enable
                // it.
                confirm(v);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, so the click handlers and fillView can use it.
        activity = (PaymentActivity) context;
    }

    /**
     * Called by PaymentActivity each time this page is selected, after the page left has synced.
     */
    public void fillView() {
        View view = getView();
        // The view is null before onCreateView or after the view is destroyed; there is nothing to
        // fill then.
        if (view == null) {
            return;
        }
        CartModel cart = SessionManager.getInstance().getCart();
        // Values are formatted as Brazilian reais, for example 10.5 as R$ 10,50. Freight of zero
        // or less shows "grátis!", and a null coupon or discount shows as zero.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

        ((TextView) view.findViewById(R.id.textViewResumeAddress)).setText(activity.addressSelected.toString());
        ((TextView) view.findViewById(R.id.textViewResumePayment)).setText(paymentDescription());

        ListView lines = (ListView) view.findViewById(R.id.listViewResumeProducts);
        lines.setAdapter(new LineAdapter(cart.cartItems));
        // This must follow setAdapter, because it measures the rows of the adapter just set.
        setListViewHeightBasedOnChildren(lines);

        ((TextView) view.findViewById(R.id.textViewResumeFreight)).setText(cart.freight > 0 ? format.format(cart.freight) : "grátis!");
        ((TextView) view.findViewById(R.id.textViewResumeCoupon)).setText(format.format(cart.couponValue == null ? 0 : cart.couponValue));
        ((TextView) view.findViewById(R.id.textViewResumeDiscount)).setText(
                format.format(cart.discountValuePaymentType == null ? 0 : cart.discountValuePaymentType));
        ((TextView) view.findViewById(R.id.textViewResumeTotal)).setText(format.format(cart.total));
    }

    private boolean isCard() {
        // Both card types count here: a newly typed card and a saved card paid with one click.
        return activity.paymentType == PaymentType.CREDIT_CARD || activity.paymentType == PaymentType.ONE_CLICK_PAYMENT;
    }

    private String paymentDescription() {
        // paymentType must be set before this runs; a switch on a null enum throws
        // NullPointerException.
        switch (activity.paymentType) {
            case BANK_SLIP:
                return "Boleto bancário";
            case PAYPAL:
                return "PayPal";
            case FULL_DISCOUNT_COUPON:
                return "Cupom de desconto";
            case ONE_CLICK_PAYMENT:
                // A saved card supplies its own brand and stored last digits.
                return cardDescription(activity.selectedCard.brand, activity.selectedCard.lastDigits);
            default:
                // The default branch covers CREDIT_CARD and any other type not listed, and it uses
                // the number typed on the card page.
                String number = activity.cardNumber;
                // This keeps the last four characters, so "4111111111111111" gives "1111". A
                // shorter number is kept whole: "123" gives "123".
                return cardDescription(activity.creditCardSelected, number.substring(Math.max(0, number.length() - 4)));
        }
    }

    private String cardDescription(CardModel.Brand brand, String lastDigits) {
        // The brand is written with its toString, which for an enum is its constant name unless
        // overridden.
        String description = "Cartão " + brand + " XXXX-XXXX-XXXX-" + lastDigits;
        if (activity.installmentSelected != null) {
            // The chosen installment goes on a second line, written with its toString.
            description += "\n" + activity.installmentSelected;
        }
        return description;
    }

    /**
     * Sends the order once: the request is not retried, so the button stays disabled until the
     * answer comes. Card data goes only with card types; the contract only with a saved card.
     */
    private void confirm(final View button) {
        // The button is disabled before anything else, and only the refusal and error paths enable
        // it again. Success closes the activity.
        button.setEnabled(false);
        activity.showProgressDialog();

        boolean oneClick = activity.paymentType == PaymentType.ONE_CLICK_PAYMENT;
        boolean newCard = activity.paymentType == PaymentType.CREDIT_CARD;
        // card covers both card types; newCard and oneClick decide which fields only one of them
        // sends.
        boolean card = oneClick || newCard;
        // final so that the dialog callback, which runs later, can read it.
        final boolean payPal = activity.paymentType == PaymentType.PAYPAL;

        // Each argument that does not apply to the type is sent as null. For example, BANK_SLIP
        // sends only the address id, the type name and the IP address. A new card adds its number,
        // CVV, name, month, year, brand, remember flag and installment. A one-click card sends the
        // CVV, month, year, brand and installment plus the saved contract.
        VolleyRequestFacade.confirmOrder(String.valueOf(activity.addressSelected.addressId), activity.paymentType.name(),
                newCard ? activity.cardNumber : null,
                card ? activity.verificationCode : null,
                newCard ? activity.cardName : null,
                card ? activity.monthSelected : null,
                card ? activity.yearSelected : null,
                card ? activity.creditCardSelected.name() : null,
                newCard ? String.valueOf(activity.isToRememberCard) : null,
                card && activity.installmentSelected != null ? String.valueOf(activity.installmentSelected.installmentNumber) : null,
                SessionManager.getInstance().getIpAddress(),
                oneClick ? String.valueOf(activity.selectedCard.contract) : null,
                new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
                    @Override
                    public void onResponse(ResponseStatusModel response) {
                        // The progress dialog is dismissed first on both the success and the
                        // refusal path.
                        activity.dismissProgressDialog();
                        // A false status is a refusal from the server, whose message is shown
                        // below.
                        if (response.status) {
                            // The order empties the cart: the session takes the new one.
                            VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                                // The result is not awaited; if the cart request fails, the
                                // session keeps its old cart.
                                @Override
                                public void onResponse(CartModel cart) {
                                    SessionManager.getInstance().setCart(cart);
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                            // The dialog cannot be cancelled, so the only way out is its OK
                            // button, which closes the flow.
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage("Pedido " + response.numberOrder + " realizado com sucesso!")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // payPal was captured when confirm ran, so this reads
                                            // the type chosen at that moment.
                                            if (payPal) {
                                                activity.startActivity(new Intent(activity, PayPalActivity.class));
                                            }
                                            // This runs for every type; for PayPal the new
                                            // activity is started before this one finishes.
                                            activity.finish();
                                        }
                                    })
                                    .show();
                        } else {
                            // After a refusal, the button is enabled again so the user can retry
                            // once the problem is corrected.
                            button.setEnabled(true);
                            ComponentCreator.createAlertDialog(activity, response.message);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or parse failure, the dialog is dismissed and the button is
                        // enabled again, as on a refusal.
                        activity.dismissProgressDialog();
                        button.setEnabled(true);
                        ComponentCreator.createAlertDialog(activity, "Ooops.. Aconteceu algum problema ao finalizar o pedido.");
                    }
                });
    }

    /**
     * Nothing to hand back: the review only reads what the other pages synced.
     */
    @Override
    public void doSync() {
    }

    /**
     * Sizes a ListView to all its rows (each row measured, plus the dividers), so it shows in full
     * inside a ScrollView.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // An adapter must already be set; with a null adapter, the calls below throw
        // NullPointerException.
        ListAdapter adapter = listView.getAdapter();
        // After layout, rows are measured with AT_MOST the list's width, so wrapped text takes its
        // real number of lines. Before the first layout the width is 0, and rows are measured
        // UNSPECIFIED at their natural width.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a new row for each
            // position, so measuring does not touch the rows on screen.
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304. An empty
        // adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        // Setting the layout params again requests a layout at the new height.
        listView.setLayoutParams(params);
    }

    /**
     * The cart lines: product, size (kept when it was added to the cart), quantity and value.
     */
    private class LineAdapter extends ArrayAdapter<CartItemModel> {

        /**
         * The resource id 0 is never used, because getView inflates its own row layout.
         */
        LineAdapter(List<CartItemModel> lines) {
            // activity must be set, so the adapter can only be built while the fragment is
            // attached.
            super(activity, 0, lines);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row is reused as it is, and every field below is overwritten, so no value
            // from its previous item remains.
            if (row == null) {
                row = LayoutInflater.from(activity).inflate(R.layout.product_resume, parent, false);
            }
            // The size text is read from private preferences under "SKU_SIZES_ADDED" plus the
            // line's SKU, and is empty when nothing was stored.
            CartItemModel line = getItem(position);
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

            ((TextView) row.findViewById(R.id.textViewProductDescription)).setText(line.product.name);
            ((TextView) row.findViewById(R.id.textViewProductSize)).setText(activity.getSharedPreferences("USELE75@NDR01D@PP",
                    Context.MODE_PRIVATE).getString("SKU_SIZES_ADDED" + line.lineSku, ""));
            ((TextView) row.findViewById(R.id.textViewProductQtd)).setText(String.valueOf(line.lineSkuQuantity));
            ((TextView) row.findViewById(R.id.textViewProductValue)).setText(format.format(line.linePriceTotal));
            ((NetworkImageView) row.findViewById(R.id.imageViewProductColor)).setImageUrl(line.iconColor,
                    VolleyRequestFacade.getImageLoader());
            // The row's image is loaded by URL through the shared image loader that
            // VolleyRequestFacade provides.
            return row;
        }
    }
}
