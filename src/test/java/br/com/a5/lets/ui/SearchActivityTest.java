/*
 * Tests a search made from the home action bar. It opens the search screen titled with the query
 * in capitals, and keeps scrolling until every page of results has loaded. It then applies a
 * lowest-price, brand and category filter through CategoryFilterActivityTest's helpers. It also
 * checks that reopening the filter shows the applied category as checked.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;

import java.util.Arrays;

public class SearchActivityTest extends AppTestCase {

    @Test
    public void searchFromTheActionBarPagesItsResultsAndFiltersThemAndTheFilterKeepsTheChoice() {
        FeaturedCategoriesActivity home = openHome();
        ((SearchView) home.findViewById(R.id.featured_categories_menu_search)).setQuery("vestido", true);
        SearchActivity search = Device.follow(home, SearchActivity.class);
        assertEquals("VESTIDO", search.getSupportActionBar().getTitle());
        ListView grid = search.findViewById(R.id.category_details_grid);
        Device.waitUntil("every result", () -> {
            if (grid.getAdapter() != null) {
                // Selecting the last row on each poll makes the grid ask for the next page. The
                // wait ends once 4 rows hold 7 product names.
                grid.setSelection(grid.getCount() - 1);
            }
            return grid.getAdapter() != null && grid.getCount() == 4 && productNames(grid).size() == 7;
        });

        CategoryFilterActivity filter = CategoryFilterActivityTest.openFilter(search);
        filter.findViewById(R.id.radioPriceLowest).performClick();
        CategoryFilterActivityTest.choose(dialogAfter(filter.findViewById(R.id.buttonFilterByBrand)), "Aurora");
        CategoryFilterActivityTest.choose(dialogAfter(filter.findViewById(R.id.buttonFilterByCategory)), "Vestidos Longos (3)");
        CategoryFilterActivityTest.submit(filter, search);
        // The results must be exactly the two Aurora long dresses, in this order, as lowest-price
        // sorting gives them.
        Device.waitUntil("the filtered results", () -> grid.getAdapter() != null && productNames(grid)
                .equals(Arrays.asList("VESTIDO LONGO ESTAMPADO", "VESTIDO LONGO DE FESTA")));

        // The filter opens again with the category applied marked.
        ListView categories = dialogAfter(CategoryFilterActivityTest.openFilter(search).findViewById(R.id.buttonFilterByCategory)).getListView();
        // Trimmed, as the label may carry padding around the category name and count.
        assertEquals("Vestidos Longos (3)", String.valueOf(categories.getItemAtPosition(categories.getCheckedItemPosition())).trim());
    }
}
