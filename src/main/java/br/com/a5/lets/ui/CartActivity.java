/*
 * Shows the session's shopping cart as an overlay on the activity's content frame: a horizontal
 * strip of item cards, an item count, a subtotal in Brazilian reais and a checkout button. Cart
 * data is never copied into the activity; updateCartValues and each adapter bind read it from
 * SessionManager whenever they run. Removing an item goes through a confirmation dialog, then
 * removeFromCart, then requestCart, and the fresh cart is stored in the session before the list is
 * notified and the totals are redrawn, so both read the new state. Tapping the background plays a
 * hide animation and finishes the activity only when it ends. Checkout opens UserCartActivity for
 * a logged-in user and LoginActivity otherwise.
 */
package br.com.a5.lets.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartItemModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class CartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes this screen's label to the base class analytics hook before any layout work.
        super.analyticsDataSyncer("Android - Carrinho");

        final FrameLayout layoutPrincipal = (FrameLayout) findViewById(R.id.content_frame);
        // Inflated with no root, so the XML root's layout attributes are not applied and the frame
        // gives the view its own default layout params.
        final View cartView = LayoutInflater.from(this).inflate(R.layout.cart, null);
        layoutPrincipal.addView(cartView);

        // Must run after addView above; until the cart layout is attached to the activity's
        // hierarchy this lookup would return null.
        final View background = findViewById(R.id.cart);

        background.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cart_view_transition));

        // The background doubles as a close area around the cart content.
        background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(CartActivity.this, R.anim.cart_hide_transition);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // finish is deferred to the end of the hide animation; calling it straight
                        // from onClick would tear the view down before the animation is seen.
                        finish();
                    }
                });

                background.startAnimation(animation);
            }
        });

        RecyclerView cartList = (RecyclerView) findViewById(R.id.cart_list);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Cards scroll sideways, one per slot.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        cartList.setLayoutManager(llm);

        // The adapter holds no data; every bind re-reads the session cart, so it only needs
        // notifyDataSetChanged after the session changes.
        CartRecyclerAdapter cartAdapter = new CartRecyclerAdapter();
        cartList.setAdapter(cartAdapter);

        final View checkoutButton = findViewById(R.id.cart_checkout_button);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Se já existe usuário logado, segue para tela de compra em nome do mesmo
                if(SessionManager.getInstance().getUser() != null) {
                    Intent intent = new Intent(CartActivity.this, UserCartActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(CartActivity.this, LoginActivity.class);
                    // Marks the login request as coming from the cart; the key must match the one
                    // the login screen reads.
                    intent.putExtra("REDIRECT_TO_CART", true);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first display and on every return, for example after login or checkout, so the
        // count, subtotal and button state follow the current session cart.
        updateCartValues();
    }

    /**
     * Redraws count, subtotal and checkout button from the session cart. With no cart or a null
     * item list the values stay 0 and 0.0. The count is the number of cart lines, not the sum of
     * quantities: two lines with quantities 3 and 1 show 2.
     */
    private void updateCartValues() {
        int itemsCount = 0;
        double subtotalValue = 0;

        CartModel cart = SessionManager.getInstance().getCart();
        if(cart != null) {
            List<CartItemModel> cartItems = cart.cartItems;
            if(cartItems != null) {
                itemsCount = cartItems.size();
            }
            // The subtotal comes from the cart itself, not from adding up line prices, and is read
            // even when the item list is null.
            subtotalValue = cart.subtotal;
        }

        TextView itemsLabel = (TextView) findViewById(R.id.cart_items_label);
        itemsLabel.setText(String.valueOf(itemsCount));

        // Brazilian currency format: 1234.5 shows with the R$ symbol, a dot for thousands and a
        // comma for decimals (R$ 1.234,50).
        NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

        TextView subtotal = (TextView) findViewById(R.id.cart_subtotal_value);
        subtotal.setText(numFormat.format(subtotalValue));

        final View checkoutButton = findViewById(R.id.cart_checkout_button);

        // An animation is replayed on every call, even when the button is already in the target
        // state.
        Animation animation;

        // Esconde o botão de checkout com o carrinho vazio, mostra caso contrário
        if(itemsCount <= 0) {
             animation = AnimationUtils.loadAnimation(this, R.anim.checkbout_button_hide);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility and clickability change only when the animation ends, so the
                    // final state is applied after the transition has played.
                    checkoutButton.setVisibility(View.INVISIBLE);
                    checkoutButton.setClickable(false);
                }
            });
        }
        else {
            animation = AnimationUtils.loadAnimation(this, R.anim.checkbout_button_show);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    checkoutButton.setVisibility(View.VISIBLE);
                    checkoutButton.setClickable(true);
                }
            });
        }

        // The listener attached above applies the final visibility once this animation completes.
        checkoutButton.startAnimation(animation);
    }

    /**
     * A BaseAdapter that follows the same 20-slot and binding rules as CartRecyclerAdapter.
     */
    private final class CartAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The slot count does not depend on cart size; getView blanks the extra positions.
            return 20;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; a slot's content is found by matching its position
            // against the session cart.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids belong to slots, not to cart lines.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled view is reused as is and every field is rebound below, so each branch
            // must set every part it shows or hides.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.cart_list_item, null);
            }

            // With no cart in the session the view is returned without rebinding and keeps
            // whatever it showed before.
            CartModel cart = SessionManager.getInstance().getCart();
            if(cart != null) {
                final List<CartItemModel> cartItems = cart.cartItems;

                NetworkImageView image = (NetworkImageView) v.findViewById(R.id.cart_list_item_image);
                TextView valueOverlay = (TextView) v.findViewById(R.id.cart_list_item_value_overlay);
                View removeButton = v.findViewById(R.id.cart_list_item_remove_button);
                View bottom = v.findViewById(R.id.cart_list_item_bottom);

                // Positions past the last cart line fall to the blank branch; with 2 items,
                // positions 2 through 19 are empty.
                if (cartItems != null && position < cartItems.size()) {
                    final CartItemModel cartItem = cartItems.get(position);
                    final ProductModel product = cartItem.product;

                    image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());

                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures this position's cart item, so a rebind
                            // replaces it with the new item for the slot.
                            showRemoveDialog(cartItem);
                        }
                    });

                    bottom.setVisibility(View.VISIBLE);

                    NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

                    valueOverlay.setVisibility(View.VISIBLE);
                    valueOverlay.setText(numFormat.format(cartItem.linePriceUnit));

                    TextView brand = (TextView) v.findViewById(R.id.cart_list_item_brand);
                    // A fixed locale keeps uppercasing independent of the device locale, where
                    // rules such as Turkish dotted and dotless i would change the letters.
                    brand.setText(product.brand.toUpperCase(Locale.US));

                    TextView name = (TextView) v.findViewById(R.id.cart_list_item_name);
                    name.setText(product.name.toUpperCase(Locale.US));

                    TextView quantity = (TextView) v.findViewById(R.id.cart_list_item_quantity_value);
                    quantity.setText(String.valueOf(cartItem.lineSkuQuantity));

                    TextView value = (TextView) v.findViewById(R.id.cart_list_item_value);
                    value.setText(numFormat.format(cartItem.linePriceUnit));

                    TextView installment = (TextView) v.findViewById(R.id.cart_list_item_installment);

                    if(product.installmentNumber > 0) {
                        installment.setVisibility(View.VISIBLE);
                        // Joins the count, a string resource and the formatted value: 3
                        // installments of 33.3 give "3", the affix, then "R$ 33,30".
                        installment.setText(product.installmentNumber + getString(R.string.cart_list_item_installment_affix) + numFormat.format(product.installmentValue));
                    }
                    else {
                        // INVISIBLE keeps the line's space so card heights stay equal whether or
                        // not installments exist.
                        installment.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // An empty URL clears any image left from the item this view showed before.
                    image.setImageUrl("", VolleyRequestFacade.getImageLoader());
                    valueOverlay.setVisibility(View.GONE);
                    removeButton.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                }
            }

            return v;
        }

        /**
         * Asks for confirmation and, on yes, removes the line on the server and reloads the whole
         * cart. The progress dialog stays up across both requests and is dismissed on every exit
         * path: success, refused removal, or either network error.
         */
        private void showRemoveDialog(final CartItemModel cartItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.cart_remove_check_label));
            builder.setPositiveButton(getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog();
                    // Removal is keyed by the line's SKU sent as text.
                    VolleyRequestFacade.removeFromCart(String.valueOf(cartItem.lineSku), new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
                        @Override
                        public void onResponse(ResponseStatusModel response) {
                            if(response.status) {
                                // The cart is fetched again instead of dropping the line locally,
                                // so the server's lines and subtotal replace the old ones.
                                VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                                    @Override
                                    public void onResponse(CartModel response) {
                                        // The session must be updated before notifying and
                                        // redrawing, because both read the cart from the session.
                                        SessionManager.getInstance().setCart(response);
                                        CartAdapter.this.notifyDataSetChanged();

                                        updateCartValues();

                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // After a successful removal a failed reload leaves the
                                        // old cart in the session, so the removed line is still
                                        // shown until the next refresh.
                                        Toast.makeText(CartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();

                                        dismissProgressDialog();
                                    }
                                });
                            }
                            else {
                                dismissProgressDialog();
                                // A removal refused by the server is reported with the server's
                                // own message and nothing is reloaded.
                                Toast.makeText(CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            Toast.makeText(CartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            // A null listener means "no" just closes the dialog.
            builder.setNegativeButton(getString(R.string.no_label), null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Binds a fixed set of slots against the session cart, re-reading it on every bind. View
     * lookups are cached once per inflated view in ViewHolder, and removal follows the same dialog
     * and two-request flow as the list adapter.
     */
    public class CartRecyclerAdapter extends RecyclerView.Adapter<CartRecyclerAdapter.ViewHolder> {

        // create a new view
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cart_list_item, null);

            // create ViewHolder
            return new ViewHolder(itemLayoutView);
        }

        /**
         * Caches each child view of a card so binding avoids repeated findViewById calls.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public NetworkImageView image;
            public TextView valueOverlay;
            public View removeButton;
            public View bottom;
            public TextView brand;
            public TextView name;
            public TextView quantity;
            public TextView value;
            public TextView installment;

            public ViewHolder(View itemLayoutView) {
                super(itemLayoutView);

                image = (NetworkImageView) itemLayoutView.findViewById(R.id.cart_list_item_image);
                valueOverlay = (TextView) itemLayoutView.findViewById(R.id.cart_list_item_value_overlay);
                removeButton = itemLayoutView.findViewById(R.id.cart_list_item_remove_button);
                bottom = itemLayoutView.findViewById(R.id.cart_list_item_bottom);
                brand = (TextView) itemLayoutView.findViewById(R.id.cart_list_item_brand);
                name = (TextView) itemLayoutView.findViewById(R.id.cart_list_item_name);
                quantity = (TextView) itemLayoutView.findViewById(R.id.cart_list_item_quantity_value);
                value = (TextView) itemLayoutView.findViewById(R.id.cart_list_item_value);
                installment = (TextView) itemLayoutView.findViewById(R.id.cart_list_item_installment);
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            // A null cart skips binding, so a recycled holder keeps its previous item's content.
            CartModel cart = SessionManager.getInstance().getCart();
            if(cart != null) {
                final List<CartItemModel> cartItems = cart.cartItems;

                // With 3 items, positions 0 to 2 show products and 3 to 19 are blanked.
                if (cartItems != null && position < cartItems.size()) {
                    final CartItemModel cartItem = cartItems.get(position);
                    final ProductModel product = cartItem.product;

                    viewHolder.image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());

                    viewHolder.removeButton.setVisibility(View.VISIBLE);
                    // A new listener is set on each bind, so the button always refers to the item
                    // now bound to this holder.
                    viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRemoveDialog(cartItem);
                        }
                    });

                    viewHolder.bottom.setVisibility(View.VISIBLE);

                    NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

                    viewHolder.valueOverlay.setVisibility(View.VISIBLE);
                    viewHolder.valueOverlay.setText(numFormat.format(cartItem.linePriceUnit));

                    viewHolder.brand.setText(product.brand.toUpperCase(Locale.US));

                    viewHolder.name.setText(product.name.toUpperCase(Locale.US));

                    viewHolder.quantity.setText(String.valueOf(cartItem.lineSkuQuantity));

                    viewHolder.value.setText(numFormat.format(cartItem.linePriceUnit));

                    if (product.installmentNumber > 0) {
                        viewHolder.installment.setVisibility(View.VISIBLE);
                        viewHolder.installment.setText(product.installmentNumber + getString(R.string.cart_list_item_installment_affix) + numFormat.format(product.installmentValue));
                    } else {
                        // INVISIBLE keeps the line's space, matching cards that do show
                        // installments.
                        viewHolder.installment.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Each part hidden here is made visible again in the branch above, which keeps
                    // recycled holders consistent in both directions.
                    viewHolder.image.setImageUrl("", VolleyRequestFacade.getImageLoader());
                    viewHolder.valueOverlay.setVisibility(View.GONE);
                    viewHolder.removeButton.setVisibility(View.GONE);
                    viewHolder.bottom.setVisibility(View.GONE);
                }
            }
        }

        // Fixed number of slots; positions past the cart items are shown empty
        @Override
        public int getItemCount() {
            return 20;
        }

        /**
         * Same confirmation and reload flow as the list adapter's dialog; only the adapter that is
         * notified after the reload differs.
         */
        private void showRemoveDialog(final CartItemModel cartItem) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.cart_remove_check_label));
            builder.setPositiveButton(getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog();
                    VolleyRequestFacade.removeFromCart(String.valueOf(cartItem.lineSku), new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
                        @Override
                        public void onResponse(ResponseStatusModel response) {
                            if(response.status) {
                                VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
                                    @Override
                                    public void onResponse(CartModel response) {
                                        SessionManager.getInstance().setCart(response);
                                        // Rebinds all slots, since removing a line shifts every
                                        // later item one position to the left.
                                        CartRecyclerAdapter.this.notifyDataSetChanged();

                                        // Redraws the count, subtotal and checkout button; when
                                        // the last item is removed the button hides.
                                        updateCartValues();

                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(CartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();

                                        dismissProgressDialog();
                                    }
                                });
                            }
                            else {
                                // The progress dialog is closed before the server's message is
                                // shown.
                                dismissProgressDialog();
                                Toast.makeText(CartActivity.this, response.message, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            Toast.makeText(CartActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            // No listener is needed; the dialog dismisses itself on "no" and nothing is sent.
            builder.setNegativeButton(getString(R.string.no_label), null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
