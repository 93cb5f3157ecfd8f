/*
 * Static helpers for app-wide UI: a one-button alert dialog and the cart bar used on several
 * screens. createCartBar wires a bar's click targets, and updateCartBar then shows the item count
 * of the session cart, slides the checkout button in or out and manages a countdown. The timer and
 * the front bar are static and shared by every bar. As a result one 30-minute countdown runs
 * across screens and writes to whichever bar was updated last.
 */
package br.com.a5.lets.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartItemModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.ui.CartActivity;
import br.com.a5.lets.ui.LoginActivity;
import br.com.a5.lets.ui.QRCodeActivity;
import br.com.a5.lets.ui.UserCartActivity;

import com.android.volley.VolleyError;

import java.util.List;

public class ComponentCreator {

	
	/**
	 * Null when no countdown runs; updateCartBar sets it and its onFinish clears it.
	 */
	public static CountDownTimer timer = null;

	/**
	 * The bar updated last, that is the one of the screen in front; the countdown writes there.
	 */
	private static View frontCartBar = null;
	
	/**
	 * The dialog's title is the app name, and OK only closes it.
	 */
	public static void createAlertDialog(Context context, String message) {
		createAlertDialog(context, message, null);
	}

	/**
	 * The listener may be null; when given, it runs when OK is pressed.
	 */
	public static void createAlertDialog(Context context, String message, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_label, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void createCartBar(Activity activity) {
		View cartBar = activity.findViewById(R.id.cart_bar);
		createCartBar(cartBar);
	}

	public static void createCartBar(View cartBar) {

		// Tapping the item count opens the cart screen.
		View items = cartBar.findViewById(R.id.cart_bar_items);
		items.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), CartActivity.class);
				v.getContext().startActivity(intent);
			}
		});

		TextView checkoutButton = (TextView) cartBar.findViewById(R.id.cart_bar_checkout_button);
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A signed-in user goes straight to checkout. Otherwise the login screen opens
				// with a flag to continue to the cart.
				if (SessionManager.getInstance().getUser() != null) {
					Intent intent = new Intent(v.getContext(), UserCartActivity.class);
					v.getContext().startActivity(intent);
				} else {
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					intent.putExtra("REDIRECT_TO_CART", true);
					v.getContext().startActivity(intent);
				}
			}
		});

		ImageView qrCode = (ImageView) cartBar.findViewById(R.id.cart_bar_qr_code_button);
		qrCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), QRCodeActivity.class);
				v.getContext().startActivity(intent);
			}
		});

		ImageView instagram = (ImageView) cartBar.findViewById(R.id.cart_bar_instagram_button);
		instagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is pinned to the Instagram app's package first. If no activity there
				// can handle it, the profile opens in the web browser.
				Uri uri = Uri.parse("http://instagram.com/_u/exampleshop");
				Intent insta = new Intent(Intent.ACTION_VIEW, uri);
				insta.setPackage("com.instagram.android");
				if (isIntentAvailable(v.getContext(), insta)) {
					v.getContext().startActivity(insta);
				} else {
					v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/exampleshop")));
				}
			}
			
			// True when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
			private boolean isIntentAvailable(Context ctx, Intent intent) {
				final PackageManager packageManager = ctx.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				        PackageManager.MATCH_DEFAULT_ONLY);
				return list.size() > 0;
			}
		});
		

	}

	public static void updateCartBar(Activity activity) {
		View cartBar = activity.findViewById(R.id.cart_bar);
		updateCartBar(cartBar);
	}

	/**
	 * A null bar is ignored. The count comes from the session cart and is 0 when the cart or its
	 * item list is null.
	 */
	public static void updateCartBar(final View cartBar) {
		if (cartBar != null) {
			TextView itemsLabel = (TextView) cartBar.findViewById(R.id.cart_bar_items_label);
			int itemsCount = 0;
			CartModel cart = SessionManager.getInstance().getCart();
			if (cart != null) {
				List<CartItemModel> cartItems = cart.cartItems;
				if (cartItems != null) {
					itemsCount = cartItems.size();
				}
			}
			itemsLabel.setText(String.valueOf(itemsCount));

			View items = cartBar.findViewById(R.id.cart_bar_items);
			final View checkoutButton = cartBar.findViewById(R.id.cart_bar_checkout_button);
			final TextView countDown = (TextView) cartBar.findViewById(R.id.cartBarCountDown);

			// With an empty cart, the count stops reacting to taps. The checkout button slides out
			// only if it is visible, and it becomes invisible and unclickable when the animation
			// ends.
			if (itemsCount == 0) {
				items.setClickable(false);

				Animation animation = AnimationUtils.loadAnimation(cartBar.getContext(), R.anim.checkbout_button_hide);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						checkoutButton.setClickable(false);
						checkoutButton.setVisibility(View.INVISIBLE);
					}
				});

				if (checkoutButton.getVisibility() == View.VISIBLE) {
					checkoutButton.startAnimation(animation);
				}
				
				countDown.setVisibility(View.GONE);
			} else {
				// With items, the show animation runs on every update, and the button becomes
				// visible and clickable when it ends.
				items.setClickable(true);

				Animation animation = AnimationUtils.loadAnimation(cartBar.getContext(), R.anim.checkbout_button_show);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						checkoutButton.setClickable(true);
						checkoutButton.setVisibility(View.VISIBLE);
					}
				});

				checkoutButton.startAnimation(animation);
				countDown.setVisibility(View.VISIBLE);
				// While a countdown runs, a newly updated bar copies the remaining minutes from
				// the previous front bar, so it isn't blank until the next tick.
				if (timer != null) {
					countDown.setText(((TextView) frontCartBar.findViewById(R.id.cartBarCountDown)).getText());
				}
				frontCartBar = cartBar;

				// Started only on the first update with items; later updates leave a running
				// countdown alone. It lasts 30 minutes, ticks each minute and shows on the front bar.
				if (timer == null) {
					timer = new CountDownTimer(30 * DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS) {
						public void onTick(long millisUntilFinished) {
							// Rounds down to whole minutes; for example, 1,799,000 ms left shows
							// 29m.
							long minutes = millisUntilFinished / DateUtils.MINUTE_IN_MILLIS;
							((TextView) frontCartBar.findViewById(R.id.cartBarCountDown)).setText(minutes + "m");
						}
	
						public void onFinish() {
							// Cleared first so the refresh below can start a new countdown if the
							// cart still has items. The bar refreshed is the front one, and a
							// failed cart request leaves it unchanged.
							timer = null;
							final View cartBar = frontCartBar;
							cartBar.findViewById(R.id.cartBarCountDown).setVisibility(View.GONE);
							VolleyRequestFacade.requestCart(new VolleyRequestFacade.VolleyResponseListener<CartModel>() {
								@Override
								public void onErrorResponse(VolleyError error) {
	
								}
	
								@Override
								public void onResponse(CartModel response) {
									SessionManager.getInstance().setCart(response);
									updateCartBar(cartBar);
								}
							});
						}
					};
					timer.start();
				}
			}
			// Tapping the countdown opens a dialog explaining that cart items are reserved for 30
			// minutes.
			countDown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String message = "Aqui na Loja Exemplo os itens do seu carrinho têm reserva garantida por 30 minutos, por isso, fique atento ao prazo e garanta  a compra dos produtos.";
					ComponentCreator.createAlertDialog(v.getContext(), message);
				}
			});
		}
	}
}
