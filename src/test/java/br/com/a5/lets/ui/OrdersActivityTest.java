/*
 * Checks the orders list of the MARIA account and the detail screen opened from each row: numbers,
 * values, status, order lines, totals and delivery steps. openDetail taps a row and waits for the
 * latest dialog to close before the detail's views are read. text swaps non-breaking spaces for
 * plain ones so currency values compare as typed.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrdersActivityTest extends AppTestCase {

    @Test
    public void listsTheOrdersAndOpensEachWithItsLinesTotalsAndTracking() {
        OrdersActivity orders = openSetting(MARIA, "user_orders", OrdersActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.listViewForOrders);
        Device.waitUntil("the orders", () -> list.getCount() > 0);
        // Drawing the last rows asks for the next page, which is empty here.
        View row = list.getAdapter().getView(1, null, list);
        // The latest dialog is taken as the loader for the next page; once it closes, the empty
        // page has come back.
        Device.waitUntil("the next page", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Two orders, newest first: row 0 is order 100002 and row 1 is order 100001.
        assertEquals(2, list.getCount());
        assertEquals("100002", text(list.getAdapter().getView(0, null, list), R.id.textViewOrderNumber));
        assertEquals("100001 R$ 362,70 12/01/2025 Entregue", text(row, R.id.textViewOrderNumber) + " " + text(row, R.id.textViewOrderValue)
                + " " + text(row, R.id.textViewOrderDate) + " " + text(row, R.id.textViewOrderStatus));

        View detail = openDetail(orders, list, 1);
        ListView lines = (ListView) detail.findViewById(R.id.listViewOrderItens);
        View line = lines.getAdapter().getView(1, null, lines);
        assertEquals(2, lines.getCount());
        assertEquals("Saia Midi Plissada M 1 R$ 169,90", text(line, R.id.textViewProductDescription) + " " + text(line, R.id.textViewProductSize)
                + " " + text(line, R.id.textViewProductQtd) + " " + text(line, R.id.textViewProductValue));
        // Goods of R$ 349,80 plus R$ 12,90 freight give the R$ 362,70 total, the same value shown
        // on the list row.
        assertEquals("R$ 349,80 R$ 12,90 R$ 362,70", text(detail, R.id.textViewOrderValue) + " "
                + text(detail, R.id.textViewOrderFreightValue) + " " + text(detail, R.id.textViewOrderTotalValue));
        assertEquals("17/01/2025", text(detail, R.id.textViewOrderStepFour));
        // A delivered order fills in and shows its fourth step.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textViewOrderStepFour).getVisibility());
        assertEquals("Entregue Pedido entregue em 17/01/2025.", text(detail, R.id.textViewOrderStatus) + " " + text(detail, R.id.textViewOrderStatusDetailed));

        // The order on its way has no delivery date yet, so its last step stays unmarked.
        detail = openDetail(orders, list, 0);
        assertEquals("04/03/2025", text(detail, R.id.textViewOrderStepThree));
        assertEquals(View.GONE, detail.findViewById(R.id.textViewOrderStepFour).getVisibility());
        assertEquals("Em transporte", text(detail, R.id.textViewOrderStatus));
    }

    private static View openDetail(OrdersActivity orders, ListView list, int position) {
        // The row view built by the adapter and the adapter's item id are passed, so the click
        // carries what a real tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        OrderDetailActivity detail = Device.follow(orders, OrderDetailActivity.class);
        Device.waitUntil("the order", () -> !ShadowDialog.getLatestDialog().isShowing());
        return detail.findViewById(android.R.id.content);
    }

    private static String text(View root, int id) {
        // The currency format puts a non-breaking space after R$; replacing it lets the expected
        // strings use an ordinary space.
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }
}
