/*
 * Tests the filter screen opened from a category or a search screen. The static helpers open the
 * filter from the screen's menu and submit it, handing the result back. They also tick labelled
 * items in list dialogs, pick swatches in colour or print grids, and send touch events to the
 * price bar. One test sets every kind of filter and checks the filtered list. It then reopens the
 * filter to confirm the choices were kept and that clearing resets them. The other test checks
 * each filter dialog's message when a search finds nothing.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.model.ColorModel;
import br.com.a5.lets.model.PrintModel;

import launcher.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class CategoryFilterActivityTest extends AppTestCase {

    static CategoryFilterActivity openFilter(Activity screen) {
        // The filter is opened from the options menu in the same way for a category or a search
        // screen.
        shadowOf(screen).clickMenuItem(R.id.category_details_filter_settings);
        return Device.follow(screen, CategoryFilterActivity.class);
    }

    /** Applies the filter and hands its result back to the screen, as Android does. */
    static void submit(CategoryFilterActivity filter, Activity screen) {
        filter.findViewById(R.id.submitFilter).performClick();
        // Robolectric does not route a finished activity's result to its caller, so the result
        // code and intent are passed to the screen by hand.
        shadowOf(screen).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** Ticks the items with these labels in a list dialog, then taps OK. */
    static void choose(AlertDialog dialog, String... labels) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared as trimmed strings, so labels with surrounding spaces still
            // match. A label that matches nothing is skipped without error.
            if (Arrays.asList(labels).contains(String.valueOf(list.getItemAtPosition(i)).trim())) {
                // The click needs an item view, so one is built from the adapter. The position
                // also serves as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the swatch with this name in a colour or print grid, then OK. */
    private static void chooseSwatch(AlertDialog dialog, String name) {
        // The dialog's custom view is the swatch grid itself.
        GridView grid = (GridView) shadowOf(dialog).getView();
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // Each grid item is either a ColorModel, matched on color, or a PrintModel, matched on
            // source. Any other item type throws ClassCastException.
            if (name.equals(item instanceof ColorModel ? ((ColorModel) item).color : ((PrintModel) item).source)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now. y is the bar's vertical middle, so only x sets
        // the position along the bar. Meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void eachChoiceReloadsTheListAndClearStartsOver() {
        openHome();
        CategoryDetailsActivity feminino = CategoryDetailsActivityTest.openCategory("feminino", "Feminino", "Home Mobile");
        CategoryFilterActivity filter = openFilter(feminino);
        filter.findViewById(R.id.radioPriceHighest).performClick();
        choose(dialogAfter(filter.findViewById(R.id.buttonFilterByBrand)), "Aurora");
        choose(dialogAfter(filter.findViewById(R.id.buttonFilterBySize)), "M");
        choose(dialogAfter(filter.findViewById(R.id.buttonFilterByCategory)), "Vestidos");
        // The moment dialog accepts several labels at once.
        choose(dialogAfter(filter.findViewById(R.id.buttonFilterByMoment)), "Verão", "Festa");
        chooseSwatch(dialogAfter(filter.findViewById(R.id.buttonFilterByColor)), "Rosa");
        chooseSwatch(dialogAfter(filter.findViewById(R.id.buttonFilterByPrint)), "Floral");
        AlertDialog price = dialogAfter(filter.findViewById(R.id.buttonFilterByPrice));
        // The price bar has no id of its own; it is taken as the first child of its container.
        View bar = ((ViewGroup) price.findViewById(R.id.containerForSeedBar)).getChildAt(0);
        // The highest price's thumb is dragged to the middle of R$ 39 .. R$ 500.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        int max = Integer.parseInt(((TextView) price.findViewById(R.id.editTextMaxValue)).getText().toString());
        // The midpoint of 39 and 500 is 269.5. Touch mapping is not exact, so any value from 181
        // to 278 is accepted.
        assertTrue(max > 180 && max < 279);
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        submit(filter, feminino);
        ListView grid = feminino.findViewById(R.id.category_details_grid);
        // With every filter applied, exactly one product remains.
        Device.waitUntil("the filtered list", () -> productNames(grid).equals(Arrays.asList("VESTIDO CURTO FLORAL")));

        filter = openFilter(feminino);
        RadioGroup order = filter.findViewById(R.id.radioGroupOrder);
        TextView brand = filter.findViewById(R.id.buttonFilterByBrand);
        assertEquals(R.id.radioPriceHighest, order.getCheckedRadioButtonId());
        // A button with an active filter shows white text. Clearing turns it back to black and
        // unchecks the order group, so it reports NO_ID.
        assertEquals(Color.WHITE, brand.getCurrentTextColor());
        filter.findViewById(R.id.clearFilter).performClick();
        assertEquals(View.NO_ID, order.getCheckedRadioButtonId());
        assertEquals(Color.BLACK, brand.getCurrentTextColor());
        filter.findViewById(R.id.radioNameZA).performClick();
        submit(filter, feminino);
        // The count check keeps the condition false while the list is still short, before
        // comparing the first three names in Z to A order.
        Device.waitUntil("the whole list by name", () -> grid.getAdapter().getCount() > 2
                && productNames(grid).subList(0, 3).equals(Arrays.asList("VESTIDO TUBINHO", "VESTIDO LONGO XADREZ", "VESTIDO LONGO ESTAMPADO")));
    }

    @Test
    public void eachFilterSaysWhenThereIsNothingToChooseAndAnEmptySearchStillFilters() {
        openHome();
        // A query with no results leaves every filter with nothing to offer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("SEARCH_QUERY", "xyzzy");
        SearchActivity search = (SearchActivity) Device.start(intent);
        View empty = search.findViewById(R.id.textViewEmptyList);
        Device.waitUntil("no results", () -> empty.getVisibility() == View.VISIBLE);
        CategoryFilterActivity filter = openFilter(search);
        // Each pair is a filter button id and the string resource of its dialog title.
        int[][] buttons = {{R.id.buttonFilterByBrand, R.string.filter_by_brand}, {R.id.buttonFilterBySize, R.string.filter_by_size},
                {R.id.buttonFilterByCategory, R.string.filter_by_category}, {R.id.buttonFilterByColor, R.string.filter_by_color},
                {R.id.buttonFilterByMoment, R.string.filter_by_moment}, {R.id.buttonFilterByPrint, R.string.filter_by_print}};
        for (int[] button : buttons) {
            AlertDialog dialog = dialogAfter(filter.findViewById(button[0]));
            assertEquals(filter.getString(button[1]), shadowOf(dialog).getTitle().toString());
            // The pattern accepts both the "Nenhum" and the "Nenhuma" forms of the message.
            assertTrue(shadowOf(dialog).getMessage().toString().matches("Nenhuma? .* disponível para filtro."));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        submit(filter, search);
        // After submitting the filters with nothing chosen, the looper is idled so that any posted
        // work runs. The search must still show its empty state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
