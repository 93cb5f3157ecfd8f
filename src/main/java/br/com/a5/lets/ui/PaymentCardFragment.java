/*
 * Runs the card step of a payment pager: the user either pays one-click with a saved card or types
 * a new card, picking its brand from five logos. onCreateView starts three requests: saved cards,
 * installment plans and expiry-date lists. Each callback sets its own finished flag, and the
 * callback that finishes last dismisses the host's progress dialog. The user's choices live in
 * shared fields (paymentType, selectedCard, creditCardSelected, month, year, installment), which
 * validateData checks before moving on and doSync packs into a Bundle for the host. The host
 * activity is used both as the pager's switcher interface and as a BaseActivity.
 */
package br.com.a5.lets.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.CardExpirationModel;
import br.com.a5.lets.model.CardInstallmentModel;
import br.com.a5.lets.model.CardInstallmentModelResponse;
import br.com.a5.lets.model.CardModel;
import br.com.a5.lets.model.PaymentType;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.AnimationUtil;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.PaymentPagerAdapter;
import br.com.a5.lets.util.PaymentSwitcherSignalInterface;

import com.android.volley.VolleyError;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentCardFragment extends PaymentSwitcherSignalInterface implements OnClickListener{
	
	/**
	 * Saved cards from the server; null when the server returns none or the request fails.
	 */
	private List<CardModel> userCards = null;
	/**
	 * The saved card used for one-click payment; every switch to the new-card form sets it back to
	 * null.
	 */
	private CardModel selectedCard = null;
	/**
	 * Starts as CREDIT_CARD and becomes ONE_CLICK_PAYMENT only once a saved card is shown.
	 */
	private PaymentType paymentType = PaymentType.CREDIT_CARD;
	/**
	 * Brand used to look up installment plans and sent on sync; in one-click mode it is the saved
	 * card's brand.
	 */
	private CardModel.Brand creditCardSelected = CardModel.Brand.VISA;
	/**
	 * Assigned in onAttach. Calls that dismiss the progress dialog cast it to BaseActivity, so the
	 * host must be both types.
	 */
	private PaymentPagerAdapter.PaymentSwitcherInterface syncInterface;
	
	/**
	 * The helper methods look views up through this field, so they work only after onCreateView
	 * has stored it.
	 */
	private View rootView;
	/**
	 * One flag per request started in onCreateView. Whichever callback finds the other two flags
	 * already set dismisses the progress dialog.
	 */
	private boolean requestUserCardFinalized = false;
	private boolean requestExpirationFinalized = false;
	private boolean requestInstallmentFinalized = false;
	
	/**
	 * Expiry values as strings, set by the month and year dialogs or by a card scan; validateData
	 * rejects null or empty.
	 */
	private String monthSelected=null;
	private String yearSelected=null;
	/**
	 * Plans keyed by brand, rebuilt on each successful response. If two entries share a brand, the
	 * later one wins, because HashMap.put replaces the earlier value.
	 */
	private Map <CardModel.Brand,CardInstallmentModel> installmentAvailable = null;  
	/**
	 * The plan shown in the installment field and sent on sync.
	 */
	private CardInstallmentModel.Installment installmentSelected = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This local shadows the field of the same name and is copied into it just before
		// returning.
		final View rootView = inflater.inflate(R.layout.payment_card, container, false);
		ImageView amex = (ImageView)rootView.findViewById(R.id.imageViewPaymentAmex);
		ImageView diners = (ImageView)rootView.findViewById(R.id.imageViewPaymentDiners);
		ImageView elo = (ImageView)rootView.findViewById(R.id.imageViewPaymentElo);
		ImageView master = (ImageView)rootView.findViewById(R.id.imageViewPaymentMaster);
		ImageView visa = (ImageView)rootView.findViewById(R.id.imageViewPaymentVisa);
		ImageView cardScanner = (ImageView)rootView.findViewById(R.id.imageViewCardScanner);
		final TextView cardInstallments = (TextView)rootView.findViewById(R.id.editTextInstallment);
		final View layoutInstallment = rootView.findViewById(R.id.layoutInstallment);
		
		final TextView monthExpiration = (TextView)rootView.findViewById(R.id.editTextCardExpirationMonth); 
		final TextView yearExpiration = (TextView)rootView.findViewById(R.id.editTextCardExpirationYear); 
		TextView addCard = (TextView) rootView.findViewById(R.id.buttonAddCard);
		TextView buttonNext = (TextView) rootView.findViewById(R.id.buttonNext);
		View previusButton = rootView.findViewById(R.id.buttonPrevius);
		
		amex.setOnClickListener(this);
		diners.setOnClickListener(this);
		elo.setOnClickListener(this);
		master.setOnClickListener(this);
		visa.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
		cardScanner.setOnClickListener(this);
		// Tapping the one-click card area opens the saved-card chooser.
		rootView.findViewById(R.id.layoutForOneClick).setOnClickListener(this);
		
		// Decides the starting mode: a non-empty list starts one-click with the first card,
		// anything else starts the new-card form with Visa.
		VolleyRequestFacade.requestUserCards(new VolleyRequestFacade.VolleyResponseListener<CardModel[]>() {
			
			@Override
			public void onResponse(CardModel[] response) {
				if (response != null && response.length > 0) {
					userCards = Arrays.asList(response);

					selectedCard = userCards.get(0);

					prepareForOneClick();
					mountOneClickView();
				}else{
					userCards = null;
					
					selectedCard = null;

					prepareForCreditCard();
					prepareVisa();
				}
				
				// For example, if the installment and expiry requests have already finished, this
				// callback is the last one and closes the dialog.
				requestUserCardFinalized = true;
				if(requestExpirationFinalized && requestInstallmentFinalized){
					
					((BaseActivity) syncInterface).dismissProgressDialog();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				userCards = null;
				
				selectedCard = null;

				prepareForCreditCard();
				prepareVisa();
				
				requestUserCardFinalized = true;
				if(requestExpirationFinalized && requestInstallmentFinalized){
					((BaseActivity) syncInterface).dismissProgressDialog();
				}
			}
		});
		
		VolleyRequestFacade.requestCardInstallment(new VolleyRequestFacade.VolleyResponseListener<CardInstallmentModelResponse>() {

			@Override
			public void onResponse(CardInstallmentModelResponse response) {
				if(response != null && response.installments != null){
					// The map is replaced, not merged, so only the latest response's brands are
					// offered.
					installmentAvailable = new HashMap<CardModel.Brand, CardInstallmentModel>();
					for (CardInstallmentModel installmentModel : response.installments) {
						installmentAvailable.put(installmentModel.cardBrand, installmentModel);
					}
					
					// The starting plan is the first plan of the response's first brand entry,
					// whatever brand is currently selected.
					installmentSelected = response.installments.get(0).installments[0];
					cardInstallments.setText(installmentSelected.toString());
					
					// The installment picker is wired only after a successful response, so before
					// that tapping the row does nothing.
					layoutInstallment.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							CardInstallmentModel installment = installmentAvailable.get(creditCardSelected);
							// A brand that the response has no entry for offers nothing to choose.
							if (installment == null) {
								ComponentCreator.createAlertDialog(getActivity(), "Erro ao recuperar parcelamento. Por favor, tente novamente.");
								return;
							}
							
							AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
							
							// Row 0 appears checked, but installmentSelected changes only when a
							// row is actually tapped; OK then shows whatever it holds.
							dialog.setSingleChoiceItems(installment.getInstallmentsList(), 0 , new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The plan is looked up again from the brand current at tap
									// time, and which indexes that brand's installments array.
									installmentSelected = installmentAvailable.get(creditCardSelected).installments[which];
								}
							});
							
							dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,	int which) {
									cardInstallments.setText(installmentSelected.toString());
									dialog.dismiss();
								}
							});
							
							dialog.create().show();
						}
					});
					
					requestInstallmentFinalized = true;
					if(requestExpirationFinalized && requestUserCardFinalized){
						
						((BaseActivity) syncInterface).dismissProgressDialog();
					}
				}else{
					((BaseActivity) syncInterface).dismissProgressDialog();
					// On an empty response the progress dialog is dismissed at once, without
					// waiting for the other flags, and an error is shown.
					ComponentCreator.createAlertDialog(getActivity(), "Erro ao recuperar parcelamento. Por favor, tente novamente.");
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The progress dialog closes when this is the last of the three requests to complete;
				// the alert and finish() run in any case.
				requestInstallmentFinalized = true;
				if(requestExpirationFinalized && requestUserCardFinalized){
					((BaseActivity) syncInterface).dismissProgressDialog();
				}
				ComponentCreator.createAlertDialog(getActivity(), "Erro ao recuperar formas de parcelamento. Por favor, tente novamente.");
				getActivity().finish();
			}
		});
		
		// The month and year pickers are wired only on success; monthSelected and yearSelected
		// come from these dialogs or a scan, not from typing.
		VolleyRequestFacade.requestCardExpiration(new VolleyRequestFacade.VolleyResponseListener<CardExpirationModel>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Without the dates no expiry can be picked, so the user is told.
				ComponentCreator.createAlertDialog(getActivity(), "Erro ao recuperar datas de vencimento. Por favor, tente novamente.");

				requestExpirationFinalized = true;
				if(requestInstallmentFinalized && requestUserCardFinalized){
					
					((BaseActivity) syncInterface).dismissProgressDialog();
				}
			}

			@Override
			public void onResponse(final CardExpirationModel response) {
				monthExpiration.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						dialog.setTitle("Selecione o mês de vencimento.");
						// A checked index of -1 leaves no row checked, so OK without a tap shows
						// the value held before.
						dialog.setSingleChoiceItems(response.getMonthsList(), -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the tapped row, used as an index into response.months.
								monthSelected = response.months.get(which).month;
							}
						});
						
						dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								monthExpiration.setText(monthSelected);
							}
						});
						
						dialog.create().show();
					}
				});
				
				yearExpiration.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						dialog.setTitle("Selecione o ano de vencimento.");
						dialog.setSingleChoiceItems(response.getYearsList(), -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is used the same way, as an index into response.years.
								yearSelected = response.years.get(which).year;
							}
						});
						
						dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								yearExpiration.setText(yearSelected);
							}
						});
						
						dialog.create().show();
					}
				});
				
				requestExpirationFinalized = true;
				if(requestInstallmentFinalized && requestUserCardFinalized){
					
					((BaseActivity) syncInterface).dismissProgressDialog();
				}
			}
		});
		
		previusButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// nextPage(1) moves the pager back a page.
				syncInterface.nextPage(1);
			}
		});
		
		// Switches from one-click to the new-card form, with Visa as the brand.
		addCard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				prepareForCreditCard();
				prepareVisa();
			}
		});
		
		this.rootView = rootView;
		
		return rootView;
	}

	/**
	 * Each brand logo resets all five logos first and then lights only its own, so exactly one
	 * appears selected. Next validates, and the scanner icon launches the card-scan activity with
	 * request code 0.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutForOneClick:
			showCardsForOneClick();
			break;
		case R.id.imageViewPaymentVisa:
			resetAllImageViewPayments();
			prepareForCreditCard();
			prepareVisa();
			break;
		case R.id.imageViewPaymentMaster:
			resetAllImageViewPayments();
			prepareForCreditCard();
			prepareMaster();
			break;
		case R.id.imageViewPaymentAmex:
			resetAllImageViewPayments();
			prepareForCreditCard();
			prepareAmex();
			break;
		case R.id.imageViewPaymentElo:
			resetAllImageViewPayments();
			prepareForCreditCard();
			prepareElo();
			break;
		case R.id.imageViewPaymentDiners:
			resetAllImageViewPayments();
			prepareForCreditCard();
			prepareDiners();
			break;
		case R.id.buttonNext:
			validateData();				
			break;
		case R.id.imageViewCardScanner:
			startActivityForResult(new Intent(getActivity(), CardIOActivity.class), 0);
			break;
		default:
			
			break;
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows an alert: month, then
	 * year, then verification code, then the checks for the current mode. Both modes need an
	 * expiry and a code, because the one-click form still shows those fields.
	 */
	private void validateData() {
		
		TextView ccv = (TextView)rootView.findViewById(R.id.editTextVerificationNumber);
		TextView cardHolderName = (TextView)rootView.findViewById(R.id.editTextCardName);
		TextView cardNumber = (TextView)rootView.findViewById(R.id.editTextCardNumber);
		
		String verificationCode = ccv.getText().toString();
		String holderName = cardHolderName.getText().toString();
		String number = cardNumber.getText().toString();
		
		if(monthSelected == null || monthSelected.isEmpty()){
			ComponentCreator.createAlertDialog(getActivity(), "Selecione o mês de vencimento do cartão.");
			return;
		}
		
		if(yearSelected == null || yearSelected.isEmpty()){
			ComponentCreator.createAlertDialog(getActivity(), "Selecione o ano de vencimento do cartão.");
			return;
		}
		
		if(verificationCode == null || verificationCode.isEmpty()){
			ComponentCreator.createAlertDialog(getActivity(), "Digite o código de verificação.");
			return;
		}
		
		if(paymentType == PaymentType.ONE_CLICK_PAYMENT){
			if(selectedCard == null){
				ComponentCreator.createAlertDialog(getActivity(), "Selecione um cartão.");
				return;
			}
		}else if(paymentType == PaymentType.CREDIT_CARD){
			// A number shorter than four characters is rejected, so a three-digit entry fails
			// here.
			if(holderName == null || holderName.isEmpty() || number == null || number.isEmpty() || number.length() < 4){
				ComponentCreator.createAlertDialog(getActivity(), "Preencha todos os dados corretamente.");
				return;
			}
		}
		
		// Every check passed, so the pager is asked to move on, with null as the argument instead
		// of the 1 the back button passes.
		syncInterface.nextPage(null);
	}

	/**
	 * Hides the brand logos, the name and number fields and the remember-card checkbox, and shows
	 * expiry, installments, verification code and the saved-card box.
	 */
	private void prepareForOneClick() {
		paymentType = PaymentType.ONE_CLICK_PAYMENT;
		
		LinearLayout layoutPaymentsMethods = (LinearLayout)rootView.findViewById(R.id.layoutPaymentsMethods);
		LinearLayout layoutCardNumber = (LinearLayout)rootView.findViewById(R.id.layoutFormCardNameNumber);
		CheckBox checkboxRemember = (CheckBox)rootView.findViewById(R.id.checkBoxRemenberCard);
		LinearLayout layoutCardMonthYear = (LinearLayout)rootView.findViewById(R.id.layoutFormCardBottom);
		LinearLayout layoutCardInstallment = (LinearLayout)rootView.findViewById(R.id.layoutFormCardInstallment);
		LinearLayout layoutVerificationCode = (LinearLayout)rootView.findViewById(R.id.layoutFormCardVerificationCode);
		LinearLayout layoutOneclick = (LinearLayout)rootView.findViewById(R.id.layoutFormCardOneClick);
		
		//Hide View
		AnimationUtil.hideView(layoutPaymentsMethods, getActivity());
		AnimationUtil.hideView(layoutCardNumber, getActivity());
		AnimationUtil.hideView(checkboxRemember, getActivity());
		
		//Show view
		AnimationUtil.showView(layoutCardMonthYear, getActivity());
		AnimationUtil.showView(layoutCardInstallment, getActivity());
		AnimationUtil.showView(layoutVerificationCode, getActivity());
		AnimationUtil.showView(layoutOneclick, getActivity());
		
	}
	
	/**
	 * Requires selectedCard to be set. All but the last digits are masked, so lastDigits "1234" is
	 * shown as "XXXX-XXXX-XXXX-1234".
	 */
	private void mountOneClickView(){
		ImageView cardImage = (ImageView) rootView.findViewById(R.id.imageViewOneClickCard);
		TextView lastDigits = (TextView) rootView.findViewById(R.id.textViewCardLastDigitis);
		TextView holder = (TextView) rootView.findViewById(R.id.textViewCardHolderName);
		
		lastDigits.setText("XXXX-XXXX-XXXX-"+selectedCard.lastDigits);
		holder.setText(selectedCard.holderName);
		// The installments offered and the brand synced are the saved card's.
		creditCardSelected = selectedCard.brand;
		
		// A brand outside these five leaves the image as it was.
		if(selectedCard.brand == CardModel.Brand.AMEX){
			cardImage.setImageResource(R.drawable.card_amex);
		}else if(selectedCard.brand == CardModel.Brand.DINERS){
			cardImage.setImageResource(R.drawable.card_diners);
		}else if(selectedCard.brand == CardModel.Brand.ELO){
			cardImage.setImageResource(R.drawable.card_elo);
		}else if(selectedCard.brand == CardModel.Brand.MASTER){
			cardImage.setImageResource(R.drawable.card_master);
		}else if(selectedCard.brand == CardModel.Brand.VISA){
			cardImage.setImageResource(R.drawable.card_visa);
		}
	}
	
	/**
	 * Shows the full new-card form and hides the saved-card box. It neither chooses a brand nor
	 * resets the logos; callers follow it with one of the prepare-brand methods.
	 */
	private void prepareForCreditCard() {
		selectedCard = null;
		paymentType = PaymentType.CREDIT_CARD;
		LinearLayout layoutPaymentsMethods = (LinearLayout)rootView.findViewById(R.id.layoutPaymentsMethods);
		LinearLayout layoutCardNumber = (LinearLayout)rootView.findViewById(R.id.layoutFormCardNameNumber);
		CheckBox checkboxRemember = (CheckBox)rootView.findViewById(R.id.checkBoxRemenberCard);
		LinearLayout layoutCardMonthYear = (LinearLayout)rootView.findViewById(R.id.layoutFormCardBottom);
		LinearLayout layoutCardInstallment = (LinearLayout)rootView.findViewById(R.id.layoutFormCardInstallment);
		LinearLayout layoutVerificationCode = (LinearLayout)rootView.findViewById(R.id.layoutFormCardVerificationCode);
		LinearLayout layoutOneclick = (LinearLayout)rootView.findViewById(R.id.layoutFormCardOneClick);
		
		//Show View
		AnimationUtil.showView(layoutPaymentsMethods, getActivity());
		AnimationUtil.showView(layoutCardNumber, getActivity());
		AnimationUtil.showView(checkboxRemember, getActivity());
		AnimationUtil.showView(layoutCardMonthYear, getActivity());
		AnimationUtil.showView(layoutCardInstallment, getActivity());
		AnimationUtil.showView(layoutVerificationCode, getActivity());
		
		//Hide View
		AnimationUtil.hideView(layoutOneclick, getActivity());
		
		selectedCard = null;
	}
	
	/**
	 * The prepare-brand methods light their own logo with its "on" image and set the brand used
	 * for installment lookup and sync. They do not dim the other logos; onClick calls
	 * resetAllImageViewPayments first for that.
	 */
	private void prepareVisa(){
		((ImageView)rootView.findViewById(R.id.imageViewPaymentVisa)).setImageResource(R.drawable.card_visa_on);
		paymentType = PaymentType.CREDIT_CARD;
		creditCardSelected = CardModel.Brand.VISA;
	}
	
	private void prepareMaster(){
		((ImageView)rootView.findViewById(R.id.imageViewPaymentMaster)).setImageResource(R.drawable.card_master_on);
		paymentType = PaymentType.CREDIT_CARD;
		creditCardSelected = CardModel.Brand.MASTER;
	}
	
	private void prepareElo(){
		((ImageView)rootView.findViewById(R.id.imageViewPaymentElo)).setImageResource(R.drawable.card_elo_on);
		paymentType = PaymentType.CREDIT_CARD;
		creditCardSelected = CardModel.Brand.ELO;
	}
	
	private void prepareDiners(){
		((ImageView)rootView.findViewById(R.id.imageViewPaymentDiners)).setImageResource(R.drawable.card_diners_on);
		paymentType = PaymentType.CREDIT_CARD;
		creditCardSelected = CardModel.Brand.DINERS;
	}
	
	private void prepareAmex(){
		((ImageView)rootView.findViewById(R.id.imageViewPaymentAmex)).setImageResource(R.drawable.card_amex_on);
		paymentType = PaymentType.CREDIT_CARD;
		creditCardSelected = CardModel.Brand.AMEX;
	}
	
	/**
	 * Puts all five logos back to their unselected images.
	 */
	private void resetAllImageViewPayments(){
		ImageView amex = (ImageView)rootView.findViewById(R.id.imageViewPaymentAmex);
		ImageView diners = (ImageView)rootView.findViewById(R.id.imageViewPaymentDiners);
		ImageView elo = (ImageView)rootView.findViewById(R.id.imageViewPaymentElo);
		ImageView master = (ImageView)rootView.findViewById(R.id.imageViewPaymentMaster);
		ImageView visa = (ImageView)rootView.findViewById(R.id.imageViewPaymentVisa);
		
		amex.setImageResource(R.drawable.card_amex);
		diners.setImageResource(R.drawable.card_diners);
		elo.setImageResource(R.drawable.card_elo);
		master.setImageResource(R.drawable.card_master);
		visa.setImageResource(R.drawable.card_visa);
	}
	
	/**
	 * Lists the saved cards in the one-click chooser, drawing each row as the brand image plus the
	 * masked number and holder name.
	 */
	private class UserCardAdapter extends BaseAdapter{

		private List<CardModel> cards;
		
		public UserCardAdapter(List<CardModel> cards) {
			this.cards = cards;
		}
		
		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The card's contract value serves as the row id.
			return cards.get(position).contract;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CardModel card = (CardModel) getItem(position);
			
			// A recycled row is reused as is; every field is set again below, so it shows the
			// current card.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.one_click_card, null);
			}
			
			ImageView cardImage = (ImageView) convertView.findViewById(R.id.imageViewOneClickCardItem);
			TextView cardNumber = (TextView) convertView.findViewById(R.id.textViewCardLastDigitisItem);
			TextView cardHolder = (TextView) convertView.findViewById(R.id.textViewCardHolderNameItem);
			
			if(card.brand == CardModel.Brand.AMEX){
				cardImage.setImageResource(R.drawable.card_amex);
			}else if(card.brand == CardModel.Brand.DINERS){
				cardImage.setImageResource(R.drawable.card_diners);
			}else if(card.brand == CardModel.Brand.ELO){
				cardImage.setImageResource(R.drawable.card_elo);
			}else if(card.brand == CardModel.Brand.MASTER){
				cardImage.setImageResource(R.drawable.card_master);
			}else if(card.brand == CardModel.Brand.VISA){
				cardImage.setImageResource(R.drawable.card_visa);
			}
			
			cardNumber.setText("XXXX-XXXX-XXXX-"+card.lastDigits);
			cardHolder.setText(card.holderName);
			
			return convertView;
		}
	}
	
	/**
	 * Row 0 starts checked whatever card is selected. Tapping a row selects it, redraws the
	 * one-click box and closes the dialog, with no OK step.
	 */
	private void showCardsForOneClick() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		
		dialog.setTitle("Selecione um cartão");
		final UserCardAdapter adapter = new UserCardAdapter(userCards);
		
		dialog.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedCard = (CardModel)adapter.getItem(which);
				
				prepareForOneClick();
				mountOneClickView();
				
				dialog.dismiss();
			}
		});
		
		dialog.create().show();
	}
	
	/**
	 * The card from the scanner fills the new-card form.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the scan extra is checked, not requestCode or resultCode.
		if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
			CreditCard card = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
			// A scan switches from one-click to the new-card form with Visa as the brand, since
			// the brand is not taken from the scan.
			if (paymentType == PaymentType.ONE_CLICK_PAYMENT) {
				prepareForCreditCard();
				prepareVisa();
			}
			// The month is zero-padded to two digits, so 7 becomes "07"; the year is written as
			// its plain decimal digits.
			monthSelected = String.format("%02d", card.expiryMonth);
			yearSelected = String.valueOf(card.expiryYear);
			((TextView)rootView.findViewById(R.id.editTextCardNumber)).setText(card.cardNumber);
			((TextView)rootView.findViewById(R.id.editTextCardName)).setText(card.cardholderName);
			((TextView)rootView.findViewById(R.id.editTextVerificationNumber)).setText(card.cvv);
			((TextView)rootView.findViewById(R.id.editTextCardExpirationMonth)).setText(monthSelected);
			((TextView)rootView.findViewById(R.id.editTextCardExpirationYear)).setText(yearSelected);
		}
	}
	
	/**
	 * If the activity is not a switcher, the exception is swallowed and syncInterface stays null;
	 * doSync then does nothing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			syncInterface = (PaymentPagerAdapter.PaymentSwitcherInterface) activity;
		} catch (Exception e) {
			
		}
	}

	/**
	 * Packs every choice into a Bundle and hands it to the host under the tag "Card". The text
	 * fields are read in both modes, even when they are hidden.
	 */
	@Override
	public void doSync() {
		if(syncInterface != null){
			TextView ccv = (TextView)rootView.findViewById(R.id.editTextVerificationNumber);
			TextView cardHolderName = (TextView)rootView.findViewById(R.id.editTextCardName);
			TextView cardNumber = (TextView)rootView.findViewById(R.id.editTextCardNumber);
			CheckBox saveCard = (CheckBox)rootView.findViewById(R.id.checkBoxRemenberCard);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("CREDIT_CARD_SELECTED", creditCardSelected);
			bundle.putSerializable("PAYMENT_TYPE_SELECTED", paymentType);
			// Null in new-card mode, since every switch to that form clears selectedCard.
			bundle.putSerializable("CARD_SELECTED", selectedCard);
			bundle.putSerializable("INSTALLMENT_SELECTED", installmentSelected);
			bundle.putString("VERIFICATION_CODE_SELECTED", ccv.getText().toString());
			bundle.putString("CARD_NAME_SELECTED", cardHolderName.getText().toString());
			bundle.putString("CARD_NUMBER_SELECTED", cardNumber.getText().toString());
			// These may still be null if no expiry was picked.
			bundle.putString("MONTH_SELECTED", monthSelected);
			bundle.putString("YEAR_SELECTED", yearSelected);
			bundle.putBoolean("SAVE_CARD_SELECTED", saveCard.isChecked());
			
			syncInterface.saveData(bundle,"Card");
		}
	}
}
