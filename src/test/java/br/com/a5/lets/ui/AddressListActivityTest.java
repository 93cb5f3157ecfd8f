/*
 * Tests the address list screen under Robolectric. Each test opens the screen through helpers
 * inherited from AppTestCase and then taps rows, buttons and dialogs as a user would. The
 * assertions read the text the list adapter renders. Screens launched from the list are reached
 * with Device.follow. Saving, removal and the CEP lookup finish later, so the tests wait for them
 * with Device.waitUntil, which polls a condition instead of asserting once. The row and text
 * helpers build a fresh row from the adapter on every call, so checks see the adapter's current
 * data.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddressListActivityTest extends AppTestCase {

    @Test
    public void listsTheAddresses() {
        // The asserts below show what the inherited fixture holds: two addresses, "Casa" at
        // position 0 and "Trabalho" at position 1.
        AddressListActivity addresses = openAddresses();
        ListView list = (ListView) addresses.findViewById(R.id.listViewForAddress);

        assertEquals(2, list.getCount());
        View home = row(list, 0);
        assertEquals("Casa", text(home, R.id.textViewAddressTitle));
        assertEquals("Maria Silva", text(home, R.id.textViewAddressContact));
        assertEquals("Avenida Paulista", text(home, R.id.textViewAddressStreet));
        assertEquals("Apto 51", text(home, R.id.textViewAddressAdditional));
        // City, state and CEP share one field, written as "city, state. CEP".
        assertEquals("São Paulo, SP. 01310-100", text(home, R.id.textViewAddressCityStateCEP));
    }

    @Test
    public void editsAnAddressAndTheListShowsTheChange() {
        AddressListActivity addresses = openAddresses();
        ListView list = (ListView) addresses.findViewById(R.id.listViewForAddress);
        // A click needs a row view, a position and an id. The id comes from the adapter, so the
        // item listener gets the same values a real tap would give.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        AddressActivity edit = Device.follow(addresses, AddressActivity.class);
        assertEquals("Trabalho", ((EditText) edit.findViewById(R.id.editTextIdentification)).getText().toString());
        ((EditText) edit.findViewById(R.id.editTextNumber)).setText("158");
        edit.findViewById(R.id.buttonSubmitAddress).performClick();
        // Saving finishes the edit screen. Waiting for isFinishing makes sure the save is done
        // before its result is passed back.
        Device.waitUntil("the address to be saved", edit::isFinishing);
        // Robolectric does not deliver activity results to the caller by itself. returnResult
        // hands the edit screen's result to the list, and that is what starts the reload.
        returnResult(edit, addresses);

        // Row 1 is rebuilt on every poll, so the condition only becomes true once the adapter
        // holds the reloaded data with number 158.
        Device.waitUntil("the list to reload", () -> "158".equals(text(row(list, 1), R.id.textViewAddressNumber)));
    }

    @Test
    public void removesAnAddressOnceConfirmed() {
        AddressListActivity addresses = openAddresses();
        ListView list = (ListView) addresses.findViewById(R.id.listViewForAddress);
        row(list, 0).findViewById(R.id.imageViewRemoveAddress).performClick();
        // The confirm dialog is captured before the message check, because the next alert will
        // replace it as the latest dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja realmente excluir esse endereço?", latestAlert());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A success alert replaces the confirm dialog. Only after it appears is the list checked:
        // the count drops from 2 to 1 and "Trabalho" moves to position 0.
        Device.waitUntil("the removal", () -> "Endereço removido com sucesso.".equals(latestAlert()));
        assertEquals(1, list.getCount());
        assertEquals("Trabalho", text(row(list, 0), R.id.textViewAddressTitle));
    }

    @Test
    public void opensARowAddedToAnEmptyList() {
        // Opens the list for JOAO rather than the default user. The test depends on this list
        // being empty, so the added apartment lands at position 0.
        AddressListActivity addresses = openSetting(JOAO, "addresses", AddressListActivity.class);
        ListView list = addApartment(addresses);
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        AddressActivity edit = Device.follow(addresses, AddressActivity.class);
        assertEquals("Apartamento", ((EditText) edit.findViewById(R.id.editTextIdentification)).getText().toString());
    }

    @Test
    public void showsTheComplementOnARowReusedFromOneWithout() {
        // Adds a third address with no complement to the two-address list. Row 2 then has no
        // complement, while row 0 has "Apto 51".
        ListView list = addApartment(openAddresses());
        // Row 2's view is passed as convertView, so the adapter recycles a view whose complement
        // field belongs to an address without one. Binding row 0 into it must make the field
        // visible again with the right text.
        View reused = list.getAdapter().getView(0, row(list, 2), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.textViewAddressAdditional).getVisibility());
        assertEquals("Apto 51", text(reused, R.id.textViewAddressAdditional));
    }

    /** Adds "Apartamento" (CEP 80020310, no complement) from the list and waits for its row. */
    private ListView addApartment(AddressListActivity addresses) {
        addresses.findViewById(R.id.buttonAddAddress).performClick();
        // Tapping the add button opens AddressActivity with an empty form.
        AddressActivity add = Device.follow(addresses, AddressActivity.class);
        ((EditText) add.findViewById(R.id.editTextIdentification)).setText("Apartamento");
        ((EditText) add.findViewById(R.id.editTextCep)).setText("80020310");
        // Typing the CEP starts a lookup that fills the city. The number is typed only after
        // "Curitiba" appears, so the lookup has finished before the form is completed.
        Device.waitUntil("the CEP lookup", () -> "Curitiba".equals(((TextView) add.findViewById(R.id.editTextCity)).getText().toString()));
        ((EditText) add.findViewById(R.id.editTextNumber)).setText("12");
        // saveAddress is inherited from the base class. The list it returns is the one the new row
        // is awaited in.
        return saveAddress(add, addresses);
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView forces a newly inflated row, so the result reflects the
        // adapter's data rather than any view the ListView is showing.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        // If the id is not in the row, findViewById returns null and getText throws
        // NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
