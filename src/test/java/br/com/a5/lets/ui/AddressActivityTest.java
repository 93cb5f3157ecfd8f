/*
 * Tests the new-address screen opened from Maria's address list. It checks that a known CEP fills
 * street, district, city and state, and that an unknown CEP raises an alert and leaves state and
 * city to the pickers. It also checks that a miss after a hit clears what the hit filled, and that
 * saving asks for missing fields one at a time. The saving tests end in saveAddress, which waits
 * for the list to grow by one row, then read the new row. The helpers type into fields, read them
 * back and work the picker dialogs.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddressActivityTest extends AppTestCase {

    @Test
    public void addsAnAddressThatTheCepLookupFills() {
        AddressListActivity addresses = openAddresses();
        AddressActivity add = openNew(addresses);
        type(add, R.id.editTextIdentification, "Loja");
        type(add, R.id.editTextCep, "13010100");
        Device.waitUntil("the CEP lookup", () -> "Campinas".equals(text(add, R.id.editTextCity)));
        assertEquals("Rua Barão de Jaguara", text(add, R.id.editTextStreet));
        assertEquals("Centro", text(add, R.id.editTextDistrict));
        assertEquals("SP", text(add, R.id.editTextState));
        type(add, R.id.editTextNumber, "45");
        ListView list = saveAddress(add, addresses);
        // The test expects the new address in the list's third row, index 2.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Loja", ((TextView) row.findViewById(R.id.textViewAddressTitle)).getText().toString());
        // The row shows the CEP typed as 13010100 as 13010-100.
        assertEquals("Campinas, SP. 13010-100", ((TextView) row.findViewById(R.id.textViewAddressCityStateCEP)).getText().toString());
    }

    @Test
    public void anUnknownCepLeavesStateAndCityToThePickers() {
        AddressListActivity addresses = openAddresses();
        AddressActivity add = openNew(addresses);
        type(add, R.id.editTextIdentification, "Sítio");
        // Choosing the state starts the address over, so the CEP comes after it.
        add.findViewById(R.id.editTextState).performClick();
        // Position 10 of the state picker is MG, as the next assert checks.
        choose(10);
        assertEquals("MG", text(add, R.id.editTextState));
        add.findViewById(R.id.editTextCity).performClick();
        // Position 1 among MG's cities is Juiz de Fora.
        choose(1);
        assertEquals("Juiz de Fora", text(add, R.id.editTextCity));
        type(add, R.id.editTextCep, "36000000");
        // Only the alert shows the miss; street, number and district are then typed by hand.
        Device.waitUntil("the CEP miss", () -> "Não foi possível encontrar o endereço através do CEP.".equals(latestAlert()));
        type(add, R.id.editTextStreet, "Rua Halfeld");
        type(add, R.id.editTextNumber, "10");
        type(add, R.id.editTextDistrict, "Centro");
        ListView list = saveAddress(add, addresses);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Juiz de Fora, MG. 36000-000", ((TextView) row.findViewById(R.id.textViewAddressCityStateCEP)).getText().toString());
    }

    @Test
    public void aCepMissKeepsNothingOfTheHitBefore() {
        AddressListActivity addresses = openAddresses();
        AddressActivity add = openNew(addresses);
        type(add, R.id.editTextIdentification, "Escritório");
        type(add, R.id.editTextCep, "30130010");
        Device.waitUntil("the CEP lookup", () -> "Belo Horizonte".equals(text(add, R.id.editTextCity)));
        type(add, R.id.editTextCep, "30140071");
        Device.waitUntil("the CEP miss", () -> "Não foi possível encontrar o endereço através do CEP.".equals(latestAlert()));
        // Joining both fields checks that state and city are both empty in one assert.
        assertEquals("", text(add, R.id.editTextState) + text(add, R.id.editTextCity));
        // The state picker opens again; as for any unknown CEP, the CEP comes after state and city.
        add.findViewById(R.id.editTextState).performClick();
        choose(10);
        add.findViewById(R.id.editTextCity).performClick();
        // Position 2 among MG's cities is Uberlândia, as the saved row shows.
        choose(2);
        type(add, R.id.editTextCep, "30140071");
        Device.waitUntil("the CEP miss", () -> "Não foi possível encontrar o endereço através do CEP.".equals(latestAlert()));
        type(add, R.id.editTextNumber, "7");
        ListView list = saveAddress(add, addresses);
        View row = list.getAdapter().getView(2, null, list);
        // The row keeps the city picked by hand, even though the CEP itself found nothing.
        assertEquals("Uberlândia, MG. 30140-071", ((TextView) row.findViewById(R.id.textViewAddressCityStateCEP)).getText().toString());
    }

    @Test
    public void asksForEachMissingFieldInTurn() {
        AddressActivity add = openNew(openAddresses());
        // Validation alerts appear right on the click, so no wait is needed before reading them.
        add.findViewById(R.id.buttonSubmitAddress).performClick();
        assertEquals("Preencha o campo 'informação'.", latestAlert());
        type(add, R.id.editTextIdentification, "Loja");
        // Seven digits are one short of a CEP and give the "corretamente" message instead of the
        // empty-field one.
        type(add, R.id.editTextCep, "1301010");
        add.findViewById(R.id.buttonSubmitAddress).performClick();
        assertEquals("Preencha o campo 'cep' corretamente.", latestAlert());
        type(add, R.id.editTextCep, "13010100");
        // The lookup fills city, state, street and district, so the next missing field is the
        // number.
        Device.waitUntil("the CEP lookup", () -> "Campinas".equals(text(add, R.id.editTextCity)));
        add.findViewById(R.id.buttonSubmitAddress).performClick();
        assertEquals("Preencha o campo 'número'.", latestAlert());
        // The screen staying open shows the save was refused.
        assertFalse(add.isFinishing());
    }

    private static AddressActivity openNew(AddressListActivity addresses) {
        addresses.findViewById(R.id.buttonAddAddress).performClick();
        return Device.follow(addresses, AddressActivity.class);
    }

    /** Picks the item at the position in the picker that opens, and confirms. */
    private static void choose(int position) {
        // The latest alert can be a progress dialog or an older, closed picker; the wait holds
        // until a picker is showing.
        Device.waitUntil("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(position);
        // clickOnItem only selects the row; the positive button applies the choice.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the picker to close lets the next step read the value just chosen.
        Device.waitUntil("the choice", () -> !picker.isShowing());
    }

    private static void type(AddressActivity add, int id, String text) {
        ((TextView) add.findViewById(id)).setText(text);
    }

    private static String text(AddressActivity add, int id) {
        return ((TextView) add.findViewById(id)).getText().toString();
    }
}
