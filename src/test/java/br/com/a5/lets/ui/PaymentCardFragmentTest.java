/*
 * Tests the card page of checkout for the MARIA account. It covers paying with the saved card,
 * adding a new card that is remembered for the next order, local and server refusals of card data,
 * a failed installment lookup, and filling the form from the scanner's manual entry. cardPage
 * signs in only on its first call in a test and keeps home and payment in fields, then fills the
 * cart, opens checkout and moves to page 2. review confirms from page 3 and returns the resulting
 * message.
 */
package br.com.a5.lets.ui;

import static br.com.a5.lets.ui.PaymentActivityTest.message;
import static br.com.a5.lets.ui.PaymentActivityTest.openCheckout;
import static br.com.a5.lets.ui.PaymentActivityTest.page;
import static br.com.a5.lets.ui.PaymentActivityTest.pick;
import static br.com.a5.lets.ui.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;

import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;
import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class PaymentCardFragmentTest extends AppTestCase {

    /** Vestido Longo de Festa, R$ 499,90 (stock 2): enough for 12 installments of VISA, 8 of DINERS. */
    private static final long DRESS = 603;

    private FeaturedCategoriesActivity home;
    private PaymentActivity payment;

    /** Maria checks out the SKU and picks the card on the payment type page. */
    private View cardPage(long sku) {
        // A second call in the same test reuses the signed-in home, so the next order starts from
        // the session the earlier order left behind.
        if (home == null) {
            home = openHome();
            signIn(home, MARIA, PASSWORD);
        }
        fillCart(sku);
        payment = openCheckout(home);
        page(payment, 0).findViewById(R.id.buttonNext).performClick();
        page(payment, 1).findViewById(R.id.textViewTypeCard).performClick();
        View card = page(payment, 2);
        Device.waitUntil("the saved cards", () -> card.findViewById(R.id.layoutFormCardOneClick).getVisibility() == View.VISIBLE);
        return card;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Security code, May and the year after next. */
    private static void fillCodeAndExpiry(View card) {
        type(card, R.id.editTextVerificationNumber, "123");
        pick(card.findViewById(R.id.editTextCardExpirationMonth), 4);
        pick(card.findViewById(R.id.editTextCardExpirationYear), 2);
    }

    /** Goes on to the review, checks how it shows the card and confirms the order. */
    private String review(View card, String shown) {
        card.findViewById(R.id.buttonNext).performClick();
        View review = page(payment, 3);
        assertEquals(shown, text(review, R.id.textViewResumePayment));
        review.findViewById(R.id.buttonConfirm).performClick();
        return message();
    }

    @Test
    public void savedCardPaysInOneClick() {
        View card = cardPage(PaymentActivityTest.BLOUSE);
        // The saved card is shown masked, and the form for a new card is hidden.
        assertEquals("XXXX-XXXX-XXXX-1111", text(card, R.id.textViewCardLastDigitis));
        assertEquals("MARIA SILVA", text(card, R.id.textViewCardHolderName));
        assertEquals(View.GONE, card.findViewById(R.id.layoutFormCardNameNumber).getVisibility());

        fillCodeAndExpiry(card);
        // 132.8 is the blouse's 119,90 plus 12,90 freight, paid in one installment and printed
        // with a dot and no trailing zero.
        String done = review(card, "Cartão VISA XXXX-XXXX-XXXX-1111\n1x de R$132.8 sem juros");
        assertTrue(done, done.endsWith("realizado com sucesso!"));
    }

    @Test
    public void newCardRememberedIsChosenAmongTheSavedCardsNextTime() throws ReflectiveOperationException {
        List<String> urls = new ArrayList<>();
        // Each finished request's URL is recorded, so the checks below can see which addresses the
        // order used.
        requestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        View card = cardPage(DRESS);
        card.findViewById(R.id.buttonAddCard).performClick();
        card.findViewById(R.id.imageViewPaymentDiners).performClick();
        type(card, R.id.editTextCardName, "Maria S Silva");
        type(card, R.id.editTextCardNumber, "5555555555554444");
        fillCodeAndExpiry(card);
        // DINERS offers 8 installments on the dress, and item 2 picks three of them.
        assertEquals(8, pick(card.findViewById(R.id.layoutInstallment), 2).getListView().getCount());
        ((CheckBox) card.findViewById(R.id.checkBoxRemenberCard)).setChecked(true);
        String done = review(card, "Cartão DINERS XXXX-XXXX-XXXX-4444\n3x de R$166.63 sem juros");
        assertTrue(done, done.endsWith("realizado com sucesso!"));
        // The card's number goes in the order's body: no address holds it, and the log holds
        // neither it nor the session's token.
        String token = SessionManager.getInstance().getUserToken();
        assertTrue(urls.stream().anyMatch(url -> url.endsWith("confirm-order")));
        assertTrue(urls.stream().noneMatch(url -> url.contains("5555555555554444")));
        // Neither the card number nor the session token may appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("5555555555554444") || log.msg.contains(token)));

        // On the second order the first saved card is still the default, and the remembered card
        // is the second entry of the saved list.
        View next = cardPage(DRESS);
        assertEquals("XXXX-XXXX-XXXX-1111", text(next, R.id.textViewCardLastDigitis));
        ListView cards = pick(next.findViewById(R.id.layoutForOneClick), 1).getListView();
        assertEquals(2, cards.getCount());
        View remembered = cards.getAdapter().getView(1, null, cards);
        assertEquals("XXXX-XXXX-XXXX-4444", text(remembered, R.id.textViewCardLastDigitisItem));
        // The holder name, typed in mixed case, comes back upper-cased.
        assertEquals("MARIA S SILVA", text(remembered, R.id.textViewCardHolderNameItem));
        assertEquals("XXXX-XXXX-XXXX-4444", text(next, R.id.textViewCardLastDigitis));

        fillCodeAndExpiry(next);
        AlertDialog installments = pick(next.findViewById(R.id.layoutInstallment), 7);
        assertEquals(8, installments.getListView().getCount());
        // Item 7 is the eighth and last installment, asserted here with interest of 1.99 a month.
        done = review(next, "Cartão DINERS XXXX-XXXX-XXXX-4444\n8x de R$68.21 com juros de 1.99 ao mês");
        assertTrue(done, done.endsWith("realizado com sucesso!"));
    }

    @Test
    public void newCardIsCheckedBeforeTheReviewAndRefusedIfInvalid() {
        View card = cardPage(PaymentActivityTest.BLOUSE);
        card.findViewById(R.id.buttonAddCard).performClick();
        View next = card.findViewById(R.id.buttonNext);

        next.performClick();
        // The form is checked in order: month, then year, then security code, then the rest, and
        // each message names the first thing missing.
        assertEquals("Selecione o mês de vencimento do cartão.", message());
        pick(card.findViewById(R.id.editTextCardExpirationMonth), 4);
        next.performClick();
        assertEquals("Selecione o ano de vencimento do cartão.", message());
        pick(card.findViewById(R.id.editTextCardExpirationYear), 2);
        next.performClick();
        assertEquals("Digite o código de verificação.", message());
        type(card, R.id.editTextVerificationNumber, "123");
        type(card, R.id.editTextCardName, "Maria Silva");
        type(card, R.id.editTextCardNumber, "411");
        next.performClick();
        // A three-digit number fails the local check, and the pager stays on the card page at
        // index 2.
        assertEquals("Preencha todos os dados corretamente.", message());
        assertEquals(2, ((android.support.v4.view.ViewPager) payment.findViewById(R.id.viewPagerPayment)).getCurrentItem());

        type(card, R.id.editTextCardNumber, "4111111111111112");
        // A full-length number passes the form but is refused by the server on confirm, and the
        // confirm button comes back enabled for another try.
        assertEquals("Número do cartão inválido.", review(card, "Cartão VISA XXXX-XXXX-XXXX-1112\n1x de R$132.8 sem juros"));
        assertTrue(page(payment, 3).findViewById(R.id.buttonConfirm).isEnabled());
    }

    @Test
    public void anInstallmentErrorClosesThePageEvenBeforeTheOtherAnswers() throws ReflectiveOperationException {
        home = openHome();
        signIn(home, MARIA, PASSWORD);
        fillCart(PaymentActivityTest.BLOUSE);
        payment = openCheckout(home);
        View address = page(payment, 0);
        // Requests are held so the installment call can fail while the page's other requests are
        // still unanswered.
        holdRequests();
        address.findViewById(R.id.buttonNext).performClick();
        failPending("get-card-installment");
        requestQueue().start();
        assertEquals("Erro ao recuperar formas de parcelamento. Por favor, tente novamente.", message());
        // The failed installment lookup alone brings the message and closes the payment screen.
        assertTrue(payment.isFinishing());
    }

    @Test
    public void scannerManualEntryFillsTheNewCardForm() {
        View card = cardPage(PaymentActivityTest.BLOUSE);
        card.findViewById(R.id.imageViewCardScanner).performClick();
        CardIOActivity scanner = Device.follow(payment, CardIOActivity.class);
        DataEntryActivity entry = Device.follow(scanner, DataEntryActivity.class);
        // The manual-entry form's children are used in order: number, month, year, code and name,
        // then the button after them.
        ViewGroup form = (ViewGroup) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
        String[] typed = {"4111111111111111", "5", "2031", "321", "MARIA SILVA"};
        for (int i = 0; i < typed.length; i++) {
            ((EditText) form.getChildAt(i)).setText(typed[i]);
        }
        form.getChildAt(typed.length).performClick();
        // The result goes back two steps, from entry to scanner and from scanner to payment.
        returnResult(entry, scanner);
        returnResult(scanner, payment);

        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutFormCardNameNumber).getVisibility());
        assertEquals("4111111111111111", text(card, R.id.editTextCardNumber));
        assertEquals("MARIA SILVA", text(card, R.id.editTextCardName));
        assertEquals("321", text(card, R.id.editTextVerificationNumber));
        // Month 5 comes back as "05".
        assertEquals("05", text(card, R.id.editTextCardExpirationMonth));
        assertEquals("2031", text(card, R.id.editTextCardExpirationYear));
    }
}
