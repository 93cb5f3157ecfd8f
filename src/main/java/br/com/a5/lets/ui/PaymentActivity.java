/*
 * Hosts a four-page checkout in a view pager: address, payment type, card and resume, each with a
 * header view that is highlighted while its page is current. Page fragments hand their choices
 * back through saveData, which stores them in public fields, and ask to move on through nextPage.
 * Each page change first calls doSync on the page being left, then refills the resume page when it
 * is reached, so the resume reflects the latest choices.
 */
package br.com.a5.lets.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.AddressModel;
import br.com.a5.lets.model.CardInstallmentModel;
import br.com.a5.lets.model.CardModel;
import br.com.a5.lets.model.PaymentType;
import br.com.a5.lets.util.PaymentPagerAdapter;
import br.com.a5.lets.util.PaymentSwitcherSignalInterface;
import br.com.a5.lets.widget.CustomViewPager;

/**
 * Activity utilizada para fazer a montagem de uma compra com cartão de credito.
 */
public class PaymentActivity  extends BaseActivity implements PaymentPagerAdapter.PaymentSwitcherInterface {

	private CustomViewPager viewPager;
	
	public AddressModel addressSelected;
	
	public String monthSelected  = null;
	
	public String yearSelected = null;
	
	public PaymentType paymentType;
	
	/**
	 * Defaults to VISA until a page sends another brand.
	 */
	public CardModel.Brand creditCardSelected  = CardModel.Brand.VISA;
	
	public CardInstallmentModel.Installment installmentSelected = null;
	
	public String cardName = null;
	
	public String cardNumber = null;
	
	public String verificationCode = null;
	
	public CardModel selectedCard = null; 
	
	/**
	 * Null until a page sends a value, so it tells "not answered" apart from false.
	 */
	public Boolean isToRememberCard = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Pagamento");
		// White marks a step header whose page is not current.
		final int inactiveStepColor =  getResources().getColor(android.R.color.white);
		setContentView(R.layout.payment_new);
		
		//choose to show on the top header
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("  Finalizar Pedido");
            actionBar.setHomeButtonEnabled(true);
        }
		
		viewPager = (CustomViewPager)findViewById(R.id.viewPagerPayment);
		
		final View viewAddress = findViewById(R.id.textViewAddress);
		final View viewType = findViewById(R.id.textViewPayment);
		final View viewCard = findViewById(R.id.textViewCard);
		final View viewResume = findViewById(R.id.textViewResume);
	
		
		final PaymentPagerAdapter pagerAdapter = new PaymentPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		//on page change, sync the previous page and highlight the current step header
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
            @Override
            public void onPageSelected(int i) {
            	
            	// lastPage still holds the page being left here, so that page's fragment syncs its
            	// data before lastPage moves to i at the end of this method.
            	PaymentSwitcherSignalInterface fragment = (PaymentSwitcherSignalInterface)pagerAdapter.getItem(lastPage);
        
            	fragment.doSync();
            	
            	// Page 3 is the resume; it is refilled after the previous page has synced, so it
            	// shows current choices.
            	if (i == 3) {
            		//recupera o fragmento e preenche
            		PaymentResumeFragment frag = (PaymentResumeFragment)pagerAdapter.getItem(3);
            		frag.fillView();
            	}
            	
            	// Each header is reset to white, then only the one for page i gets the highlighted
            	// background; for i equal to 2, the card header is highlighted.
            	if (viewAddress != null) {
	            	viewAddress.setBackgroundColor(inactiveStepColor);
	            	viewType.setBackgroundColor(inactiveStepColor);
	            	viewCard.setBackgroundColor(inactiveStepColor);
	            	viewResume.setBackgroundColor(inactiveStepColor);
	               
	                switch (i) {
		                case 0:
		                	viewAddress.setBackgroundResource(R.drawable.action_bar_like_header);
		                break;
		                case 1:
		                	viewType.setBackgroundResource(R.drawable.action_bar_like_header);
		                break;
		                case 2:
		                	viewCard.setBackgroundResource(R.drawable.action_bar_like_header);
		                break;
		                case 3:
		                	viewResume.setBackgroundResource(R.drawable.action_bar_like_header);
		                break;
	                }
            	}
                
                // Must stay last so that the next page change syncs the page shown now.
                lastPage = i;
            }

        });
	}
	
	/**
	 * Index of the current page, starting at 0 like the pager; both nextPage and the change
	 * listener depend on it.
	 */
	private int lastPage = 0;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.payment_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
			// Every menu item, the home button included, closes the checkout and reports the event
			// as handled.
			PaymentActivity.this.finish();
		return true;
    }

	/**
	 * Merges one page's bundle into the fields. Each key overwrites its field only when present
	 * and non-null, so a page can send just what it knows. CARD_SELECTED is the exception: it is
	 * always assigned, so a bundle without it clears selectedCard. A null bundle changes nothing.
	 */
	@Override
	public void saveData(Bundle data, String fromwhere) {
		
		if (data != null) {
			if (data.get("ADDRESS_SELECTED") != null)
			addressSelected = (AddressModel)data.get("ADDRESS_SELECTED");
			
			if (data.get("CREDIT_CARD_SELECTED") != null)
			creditCardSelected = (CardModel.Brand)data.get("CREDIT_CARD_SELECTED");
			
			if (data.get("INSTALLMENT_SELECTED") != null)
			installmentSelected = (CardInstallmentModel.Installment)data.get("INSTALLMENT_SELECTED");
			
			if (data.get("MONTH_SELECTED") != null)
			monthSelected = (String)data.get("MONTH_SELECTED");
			
			if (data.get("PAYMENT_TYPE_SELECTED") != null)
			paymentType = (PaymentType)data.get("PAYMENT_TYPE_SELECTED");
			
			selectedCard = (CardModel)data.get("CARD_SELECTED");
			
			if (data.get("YEAR_SELECTED") != null)
			yearSelected = (String)data.get("YEAR_SELECTED");
			
			if (data.get("CARD_NAME_SELECTED") != null)
			cardName = (String)data.get("CARD_NAME_SELECTED");
			
			if (data.get("CARD_NUMBER_SELECTED") != null)
			cardNumber = (String)data.get("CARD_NUMBER_SELECTED");
			
			if (data.get("VERIFICATION_CODE_SELECTED") != null)
			verificationCode = (String)data.get("VERIFICATION_CODE_SELECTED");
			
			if (data.get("SAVE_CARD_SELECTED") != null)
			isToRememberCard = data.getBoolean("SAVE_CARD_SELECTED");
		}	
	}
	
	/**
	 * With a target index it jumps there with smooth scrolling; with null it advances one page
	 * from lastPage, so from page 1 it goes to page 2. The page change listener then syncs the
	 * page being left.
	 */
	@Override
	public void nextPage(Integer to) {
		if ( to !=null) {
			viewPager.setCurrentItem(to, true);
			
		}
		if (lastPage <=3 && to == null) {
			viewPager.setCurrentItem(lastPage+1, true);
			
			to = lastPage+1;
		}
		
	}
}
